/*
 * Drives MainActivity, system broadcasts and the USB-attach activity under Robolectric, then
 * checks only what the app leaves behind: toasts, the intents it starts, the services it starts
 * and lines in the PrintBridgeService log. That log is static and outlives a single test, so
 * checks look for one specific line rather than comparing the whole text. After each test,
 * Ui.stopService stops the service so the next test's wait on PrintBridgeService.instance sees a
 * new start.
 */
package vn.obvivo.posfix;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings intents, system events and the log view. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void stop() throws Exception { Ui.stopService(); }

    @Test public void settingsIntentsAreSentAndMissingAppToasts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The target app is not installed in Robolectric's package manager, so the click's only
        // visible result is the toast naming the missing package.
        Ui.find(a, Button.class, "Mở FABi").performClick();
        assertEquals("Chưa cài FABi (com.ipos.fabi)", ShadowToast.getTextOfLatestToast());
        Ui.find(a, Button.class, "Mở Tuỳ chọn nhà phát triển").performClick();
        // getNextStartedActivity pops started intents in order, so each click is checked against
        // the intent that click alone produced.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                Shadows.shadowOf(a).getNextStartedActivity().getAction());
        Ui.find(a, Button.class, "Tắt tối ưu pin cho app (khuyên dùng)").performClick();
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The battery-optimisation request carries this app's own package as a package: URI, which
        // is how Android knows which app to exempt.
        assertEquals("package:vn.obvivo.posfix", i.getDataString());
    }

    @Test public void bootAndAttachStartTheServiceAndPermissionBroadcastIsHandled() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers broadcasts on the main looper, so it is idled before the log is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(PrintBridgeService.getLog().contains("Nhận sự kiện: android.intent.action.BOOT_COMPLETED"));
        // The service comes up after the receiver returns, so the test polls for the instance
        // instead of asserting it at once.
        Ui.waitFor(() -> PrintBridgeService.instance != null);

        ResolveInfo r = app.getPackageManager().resolveActivity(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
        assertEquals(UsbAttachActivity.class.getName(), r.activityInfo.name);
        // UsbAttachActivity finishes during setup and leaves a started-service intent with
        // ACTION_RESTART.
        assertTrue(Robolectric.buildActivity(UsbAttachActivity.class).setup().get().isFinishing());
        assertEquals(PrintBridgeService.ACTION_RESTART, Shadows.shadowOf(app).getNextStartedService().getAction());

        // setPackage limits delivery to this app's receivers; a false EXTRA_PERMISSION_GRANTED
        // takes the denied branch, whose log line is awaited.
        app.sendBroadcast(new Intent(PrintBridgeService.ACTION_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        Ui.waitFor(() -> PrintBridgeService.getLog().contains("Quyền USB bị từ chối"));
    }

    @Test public void logViewShowsServiceLog() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrintBridgeService.log("dòng nhật ký thử");
        // The log view refreshes on its own schedule, so the test waits until some TextView shows
        // the whole current log rather than reading it once.
        Ui.waitFor(() -> Ui.find(a, TextView.class, PrintBridgeService.getLog()) != null);
        assertTrue(PrintBridgeService.getLog().contains("dòng nhật ký thử"));
    }
}
