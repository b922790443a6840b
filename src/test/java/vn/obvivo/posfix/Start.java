/*
 * Runs the app interactively. run() attaches a USB printer whose output goes to a file, points the
 * licence server preference at a local server, and starts a daemon thread that queues stdin lines,
 * ending the queue with the EOF marker. The main loop polls that queue every 100 ms and keeps the
 * app running while no line comes. Each line goes through handle(), then run(3000) lets the app
 * react, and show() prints the screen, any open dialog, and only the toast and printer bytes that
 * are new since the last print.
 */
package vn.obvivo.posfix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vn.obvivo.posfix.stubs.AdbDevice;
import vn.obvivo.posfix.stubs.LicenseServer;
import vn.obvivo.posfix.stubs.UsbPrinter;

/**
 * The start (`mvn -q exec:java`): runs the app in Robolectric, which stands in for Android, and
 * does the host's part: MainActivity is set up, started services and activities are run, the main
 * looper is kept going; the licence-server and adbd stand-ins run beside it and a USB printer is
 * attached (what it receives goes to target/printer.bin). Each line read from standard input taps
 * the button, checkbox or list item with that text (a text field's text focuses it), or is
 * "type <text>" (fills the focused or first text field), "result <path>" (the picked image),
 * "intent <extra>=<value>" (a new intent to MainActivity; true or false is a boolean extra),
 * "slide <percent>" (the logo-size slider), "boot" (BOOT_COMPLETED) or "attach"
 * (USB_DEVICE_ATTACHED); then the screen, dialog, toast and printer output are printed. Graphics
 * are native, so logo frames are drawn and images decoded as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * new String gives a distinct object, so the identity test in the main loop matches only this
     * marker, never a typed line "EOF".
     */
    private static final String EOF = new String("EOF");
    private Application app;
    private ActivityController<MainActivity> controller;
    private Activity main;
    /**
     * The chooser intent for GET_CONTENT that run() saw most recently; "result" lines fall through
     * to the text match until one exists.
     */
    private Intent pick;
    /**
     * The toast already printed; compared by identity so that show() prints each toast once.
     */
    private Toast toast;
    /**
     * The count of printer bytes already printed; show() prints only what comes after it and then
     * advances it.
     */
    private int printed;

    public static void main(String[] args) {
        // JUnitCore runs the single test under RobolectricTestRunner. Failure traces are printed,
        // and the exit code is 0 only when the test passed.
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LicenseServer licence = new LicenseServer(0);
        AdbDevice device = new AdbDevice();
        new File("target").mkdirs();
        UsbPrinter.sink = new FileOutputStream("target/printer.bin");
        UsbDevice printer = UsbPrinter.attach(app, "/dev/bus/usb/001/002", 0x0416, 0x5011, "SN001", false);
        // This sends cloud key fetches to the local LicenseServer instead of DEFAULT_SERVER.
        PrintBridgeService.prefs(app).edit().putString("license_server", licence.url()).commit();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // readLine blocks for as long as stdin is open. The thread is a daemon, so it
                // never keeps the JVM alive, and EOF is queued after the stream ends or fails so
                // the loop can stop.
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception ignored) {}
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
            // The first 3 s let setup's services and looper work settle before the first screen is
            // printed.
            run(3000);
            show();
            // The app keeps running while no line comes.
            for (String line; (line = lines.poll(100, TimeUnit.MILLISECONDS)) != EOF; ) {
                // A null poll means no line arrived within 100 ms; the app runs another 100 ms and
                // the loop polls again.
                if (line == null) { run(100); continue; }
                System.out.println("> " + line);
                handle(line.trim(), printer);
                run(3000);
                show();
            }
        } finally {
            // If a command makes handle throw, the run ends, and the service, the stubs and the
            // printer file are still shut down here.
            Ui.stopService();
            device.stop();
            licence.stop();
            UsbPrinter.sink.close();
        }
    }

    private void handle(String line, UsbDevice printer) {
        Dialog d = ShadowDialog.getLatestDialog();
        View screen = main.getWindow().getDecorView();
        // A showing dialog is searched first, because taps and typing are meant for it; the main
        // screen is the fallback.
        View top = d != null && d.isShowing() ? d.getWindow().getDecorView() : screen;
        if (line.startsWith("type ")) {
            View f = top.findFocus();
            // The focused EditText wins, which lets a tap on a text field choose where "type"
            // goes; otherwise the first EditText is used.
            EditText e = f instanceof EditText ? (EditText) f : Ui.find(top, EditText.class, null);
            // A dialog without a text field falls back to the first field on the main screen.
            if (e == null && top != screen) e = Ui.find(screen, EditText.class, null);
            e.setText(line.substring(5));
        } else if (line.startsWith("result ") && pick != null) {
            Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(line.substring(7)))));
        } else if (line.startsWith("intent ")) {
            // Limit 2 keeps any later '=' in the value: "intent license=a=b" gives key license and
            // value "a=b". Only exactly "true" or "false" become boolean extras.
            String[] kv = line.substring(7).split("=", 2);
            Intent i = new Intent();
            if (kv[1].equals("true") || kv[1].equals("false")) i.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else i.putExtra(kv[0], kv[1]);
            // newIntent hands the intent to the running MainActivity, as Android does for an
            // activity that is already on top.
            controller.newIntent(i);
        } else if (line.startsWith("slide ")) {
            // The slider's 0..80 stands for 20..100 % of the screen.
            Ui.find(screen, SeekBar.class, null).setProgress(Integer.parseInt(line.substring(6)) - 20);
        } else if (line.equals("boot")) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (line.equals("attach")) {
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the application
            // context. run() then builds UsbAttachActivity from the started intent because it
            // belongs to this package.
            app.startActivity(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, printer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // Any other line must match a view's text exactly, first in the dialog and then on the
            // screen.
            TextView v = Ui.find(top, TextView.class, line);
            if (v == null && top != screen) v = Ui.find(screen, TextView.class, line);
            if (v == null) System.out.println("(nothing on screen reads \"" + line + "\")");
            else if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
            } else if (v instanceof EditText) v.requestFocus();
            else v.performClick();
        }
    }

    /** Lets the app run for ms: the main looper, started services and started activities. */
    private void run(long ms) throws Exception {
        // Each 50 ms pass runs started services, idles the main looper for up to 100 ms, then
        // drains every activity intent started in between.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Ui.runServices();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                // A chooser wrapping GET_CONTENT is remembered as pick, so a later "result" line
                // can answer it.
                if (inner != null && Intent.ACTION_GET_CONTENT.equals(inner.getAction())) pick = i;
                // Only this app's own activities are built; MainActivity is already held by
                // controller, and intents for other apps are printed instead.
                if (r != null && app.getPackageName().equals(r.activityInfo.packageName)
                        && !r.activityInfo.name.equals(MainActivity.class.getName())) {
                    // setup() takes the new activity through create, start and resume with the
                    // started intent.
                    Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i).setup();
                } else {
                    System.out.println("(opens " + i + (inner != null ? " for " + inner : "") + ")");
                }
            }
        }
    }

    private void show() {
        StringBuilder s = new StringBuilder();
        print(main.getWindow().getDecorView(), s);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            s.append("== dialog ==\n");
            print(d.getWindow().getDecorView(), s);
        }
        // Comparing by identity prints a new toast even when its text repeats an earlier one.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            s.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        byte[] r = UsbPrinter.received();
        if (r.length > printed) {
            s.append("== printer received (target/printer.bin): ")
                    .append(new String(r, printed, r.length - printed, StandardCharsets.ISO_8859_1)
                            .replaceAll("[^\\n\\x20-\\x7e\\u00a0-\\u00ff]", "."))
                    .append('\n');
            printed = r.length;
        }
        System.out.println(s);
    }

    private static void print(View v, StringBuilder s) {
        // A hidden view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Checkboxes print as [x]/[ ], text fields as <text>, clickable text as [text], and empty
        // plain text is left out.
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (v instanceof CheckBox) s.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(t);
            else if (v instanceof EditText) s.append("<").append(t).append(">");
            else if (v.isClickable()) s.append("[").append(t).append("]");
            else if (t.isEmpty()) return;
            else s.append(t);
            s.append('\n');
        }
        // An image is printed only by its drawable's intrinsic size, e.g. "(image 40x20)".
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
            s.append("(image ").append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x')
                    .append(((ImageView) v).getDrawable().getIntrinsicHeight()).append(")\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            print(((ViewGroup) v).getChildAt(i), s);
    }
}
