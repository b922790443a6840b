package vn.obvivo.posfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: finds views by class and text, waits on the paused main looper, and does the host's
 * part for services: each started PrintBridgeService intent is created or delivered.
 */
final class Ui {
    private static org.robolectric.android.controller.ServiceController<PrintBridgeService> service;

    static void runServices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent i;
        while ((i = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (PrintBridgeService.instance == null)
                service = org.robolectric.Robolectric.buildService(PrintBridgeService.class, i).create();
            PrintBridgeService.instance.onStartCommand(i, 0, 1);
        }
    }

    /**
     * Destroys the service, then ends every thread still running its code (fix, USB paths, test
     * prints, jobs, servers): they would post scan() of the destroyed service to the main looper
     * that the tests share, and that scan() opens servers that no live service shuts down.
     */
    static void stopService() throws InterruptedException {
        if (service != null && PrintBridgeService.instance != null) service.destroy();
        service = null;
        for (Thread t; (t = running(PrintBridgeService.class)) != null; ) {
            if (t instanceof PrintBridgeService.ServerThread) ((PrintBridgeService.ServerThread) t).shutdown();
            t.interrupt();
            t.join();
        }
    }

    /** A thread running the class's code; a thread just started (no frame yet) is waited for first. */
    static Thread running(Class<?> c) throws InterruptedException {
        java.util.Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : all.entrySet())
            if (e.getValue().length == 0 && !e.getKey().isDaemon()) { Thread.sleep(1); return running(c); }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : all.entrySet())
            for (StackTraceElement f : e.getValue())
                if (f.getClassName().startsWith(c.getName())) return e.getKey();
        return null;
    }

    /** Lets the main looper's clock run and runs started services until the condition holds (10 s at most). */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            runServices();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; log:\n" + PrintBridgeService.getLog());
    }
    static <T extends View> T find(Activity a, Class<T> type, String text) {
        return find(a.getWindow().getDecorView(), type, text);
    }

    static <T extends View> T first(Activity a, Class<T> type) { return find(a, type, null); }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    static AlertDialog waitDialog(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            runServices();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(org.robolectric.Shadows.shadowOf((AlertDialog) d).getTitle().toString()))
                return (AlertDialog) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    static String dialogMessage(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d).getMessage().toString();
    }
}
