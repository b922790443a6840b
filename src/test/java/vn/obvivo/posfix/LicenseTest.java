/*
 * Checks the licence screen and License's rules through MainActivity. It covers the device code's
 * form and stability, copying, pasting and sharing the code, and the refusal of bad keys. Bad keys
 * come in three ways: typed into the key field, passed as the "license" intent extra, and fetched
 * from the LicenseServer stub. No test supplies this device's expected key, so none of them
 * activates.
 */
package vn.obvivo.posfix;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.obvivo.posfix.stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @After public void stop() throws Exception { Ui.stopService(); }


    @Test public void screenShowsStatusAndDeviceCodeAndBuiltInLogoDecodes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String code = License.deviceCode(a);
        // deviceCode is the first 8 hex digits of a SHA-256, upper-cased and split 4-4, so the
        // pattern holds for any id. The second call checks the code is stable even when a saved
        // random id stands in for a missing Android id.
        assertTrue(code.matches("[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals(code, License.deviceCode(a));
        assertNotNull(Ui.find(a, TextView.class, "Trạng thái: " + License.status(a)));
        // The label has exactly two spaces before the code, and find matches that text exactly.
        assertNotNull(Ui.find(a, TextView.class, "Mã máy:  " + code));
        assertNotNull(BitmapFactory.decodeResource(a.getResources(), R.drawable.xcode_logo));
    }

    @Test public void copyPasteAndShareDeviceCode() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.find(a, Button.class, "Sao chép mã máy").performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(License.deviceCode(a), cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Paste fills the first EditText from the clipboard, which holds the device code copied
        // just before.
        Ui.find(a, Button.class, "Dán key").performClick();
        assertEquals(License.deviceCode(a), Ui.first(a, EditText.class).getText().toString());
        Ui.find(a, Button.class, "Gửi mã máy (Zalo...)").performClick();
        // The share button starts a chooser; the actual send intent is its EXTRA_INTENT, and that
        // intent's text must contain the code.
        android.content.Intent send = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()
                .getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).contains(License.deviceCode(a)));
    }

    @Test public void wrongMalformedAndEmptyKeysAreRefused() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "AB12-CD34" becomes AB12CD34 once the dash is stripped and passes the 8-character check,
        // so the refusal comes from the mismatch branch. "AB12-CD3" leaves only 7 characters, and
        // " " is empty after whitespace is removed.
        Ui.first(a, EditText.class).setText("AB12-CD34");
        Ui.find(a, Button.class, "KÍCH HOẠT").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Key không đúng với mã máy này", Ui.dialogMessage(d));
        assertEquals("Key không hợp lệ: cần 8 ký tự chữ/số, VD: AB12-CD34", License.activate(a, "AB12-CD3"));
        assertEquals("Chưa nhập key", License.activate(a, " "));
        assertFalse(License.allowed(a));
        assertEquals("Chưa kích hoạt", License.status(a));
    }

    @Test public void licenceExtraIsRefusedWithToast() {
        android.content.Intent i = new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("license", "zz99-zz99");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals("Key không đúng với mã máy này", ShadowToast.getTextOfLatestToast());
        assertFalse(License.allowed(a));
    }

    @Test public void cloudKeyIsRefusedAndDialogShows() throws Exception {
        LicenseServer srv = new LicenseServer(0);
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The server's url() overrides DEFAULT_SERVER in license_server, so fetchCloudKey
            // queries this local server.
            PrintBridgeService.prefs(a).edit().putString("license_server", srv.url()).commit();
            Ui.find(a, Button.class, "☁ TẢI KEY TỪ MÁY CHỦ (đại lý đã cấp)").performClick();
            AlertDialog d = Ui.waitDialog("Tải key từ máy chủ");
            // On a non-200 reply fetchCloudKey throws an IOException carrying the reply body, and
            // the dialog shows that body after its connection message.
            assertTrue(Ui.dialogMessage(d), Ui.dialogMessage(d).contains(
                    "Không kết nối được máy chủ cấp key (kiểm tra Internet): Mã máy "
                            + License.deviceCode(a) + " chưa được cấp key"));
            assertFalse(License.allowed(a));
        } finally { srv.stop(); }
    }
}
