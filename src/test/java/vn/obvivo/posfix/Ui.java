package vn.obvivo.posfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: finds views by class and text, waits for dialogs on the paused main looper. */
final class Ui {
    static <T extends View> T find(Activity a, Class<T> type, String text) {
        return find(a.getWindow().getDecorView(), type, text);
    }

    static <T extends View> T first(Activity a, Class<T> type) { return find(a, type, null); }

    private static <T extends View> T find(View v, Class<T> type, String text) {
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
            ShadowLooper.idleMainLooper();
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
