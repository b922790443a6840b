/*
 * Runs the USB fix, USB-path numbering and logo restore against the AdbDevice from the stubs
 * package, whose files sit under dev.root(). Each test then reads those files back and checks the
 * log and the USB permission state. A new AdbDevice is made before every test, and it is stopped
 * together with the service after the test.
 */
package vn.obvivo.posfix;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import vn.obvivo.posfix.stubs.AdbDevice;
import vn.obvivo.posfix.stubs.UsbPrinter;

/** Jobs that run over the device's adbd: fix USB, USB paths, restore logo. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AdbDevice dev;

    @Before public void startDevice() throws Exception { dev = new AdbDevice(); }

    @After public void stop() throws Exception { Ui.stopService(); dev.stop(); }

    /**
     * A missing or unreadable file reads as "", so a waitFor condition on it simply stays false
     * until the job writes it.
     */
    private String file(String path) {
        try { return Files.readString(new File(dev.root(), path).toPath()).trim(); }
        catch (java.io.IOException e) { return ""; }
    }

    @Test public void fixUsbGrantsPrinterAndTurnsAutosuspendOffAsRoot() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The printer is attached with the last flag false. The test later asserts hasPermission
        // on it, which the fix-USB job has to bring about.
        UsbDevice d = UsbPrinter.attach(ctx, "/dev/bus/usb/001/002", 0x0416, 0x5011, "SN001", false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.find(a, Button.class, "Cấp quyền USB & sửa lỗi ngay").performClick();
        // the log is shared with earlier tests: wait on this device's own file first
        Ui.waitFor(() -> file("sys/module/usbcore/parameters/autosuspend").equals("-1")
                && PrintBridgeService.getLog().contains("AUTOSUSPEND=-1"));
        // The log line shows the printer's vid:pid in four-digit hex (0x0416, 0x5011 → 0416:5011)
        // and the app's own uid as the grantee.
        assertTrue(PrintBridgeService.getLog().contains(
                "Đã cấp quyền USB máy in 0416:5011 uid=" + ctx.getApplicationInfo().uid));
        assertTrue(((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).hasPermission(d));
        assertEquals("-1", file("sys/module/usbcore/parameters/autosuspend"));
        // Linux sysfs semantics: autosuspend -1 turns USB autosuspend off for new devices, and
        // power/control "on" keeps this one device from suspending.
        assertEquals("on", file("sys/bus/usb/devices/1-1/power/control"));
        // the key allowed on the first connection signs the one made after root:
        assertEquals(1, dev.allowPrompts.get());
    }

    @Test public void romRefusingRootIsReported() throws Exception {
        // With root refused, fixUsb returns false and the log ends with adbd's reason. The
        // autosuspend file keeps its starting value "2", which shows nothing was written.
        dev.rootAllowed = false;
        StringBuilder log = new StringBuilder();
        assertFalse(SystemTasks.fixUsb(RuntimeEnvironment.getApplication(), log::append));
        assertTrue(log.toString(), log.toString().endsWith(
                "ADB nội bộ: ROM không cho chạy root (adbd cannot run as root in production builds)"));
        assertEquals("2", file("sys/module/usbcore/parameters/autosuspend"));
    }

    @Test public void printerWithoutSerialIsNumberedByItsUsbPathKeepingItsLegacyNumber() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Port keys in these tests are a suffix after "port_": "-" plus the serial, or "@" plus
        // the USB path. The bare "port_" is the legacy entry that this serial-less printer must
        // take over under "@1-1".
        PrintBridgeService.prefs(ctx).edit().putInt("port_", 9101).commit();
        UsbPrinter.attach(ctx, "/dev/bus/usb/001/002", 0x0416, 0x5011, null, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> Ui.find(a, TextView.class, "MÁY SỐ 2   →   FABi: LAN  127.0.0.2 : 9100") != null);
        assertEquals(9101, PrintBridgeService.instance.portFor("@1-1"));
        // Moving the number to the path key also removes the old key, so it cannot be claimed a
        // second time.
        assertFalse(PrintBridgeService.prefs(ctx).contains("port_"));
    }

    @Test public void restoreLogoPutsBackTheStockAnimation() throws Exception {
        // The backup name is the stock file's full path with every '/' turned into '_', placed in
        // BACKUP_DIR with its leading '/' removed so that it resolves under dev.root().
        File stock = new File(dev.root(), "system/media/bootanimation.zip");
        File backup = new File(dev.root(), BootLogo.BACKUP_DIR.substring(1) + "/"
                + stock.getPath().replace('/', '_'));
        backup.getParentFile().mkdirs();
        Files.copy(stock.toPath(), backup.toPath());
        // The stock file is made writable and overwritten with different bytes, so a byte-for-byte
        // match afterwards can only come from the restore.
        stock.setWritable(true);
        Files.writeString(stock.toPath(), "installed logo");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.find(a, Button.class, "Khôi phục logo gốc").performClick();
        AlertDialog d = Ui.waitDialog("Khôi phục logo gốc");
        assertEquals("Xong. Khởi động lại máy để kiểm tra.", Ui.dialogMessage(d));
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(stock.toPath()));
        assertTrue(PrintBridgeService.getLog().contains("Khoi phuc: " + stock.getPath()));
    }

    @Test public void restoreEndingAfterTheScreenIsClosedOpensNoDialogOnIt() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.find(c.get(), Button.class, "Khôi phục logo gốc").performClick();
        // The screen is destroyed while the restore job is still running. The loop joins every
        // thread Ui.running reports for MainActivity, and idling the looper then runs whatever
        // that job posted, which must not open a dialog.
        c.pause().stop().destroy();
        for (Thread t; (t = Ui.running(MainActivity.class)) != null; ) t.join();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
