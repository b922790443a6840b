/*
 * Unit checks on PrinterLink.looksLikePrinter, SystemTasks' package and uid lists, and the port
 * keys of two printers that share a serial. device() builds a UsbDevice with one configuration
 * holding one interface with one endpoint. Only the device class, interface class, vendor id and
 * endpoint type vary between calls.
 */
package vn.obvivo.posfix;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import vn.obvivo.posfix.stubs.UsbPrinter;

/** Printer recognition, the packages and uids that get USB permission, and port keys without paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After public void stop() throws Exception { Ui.stopService(); }

    /**
     * The serial reader returns null for any caller, so these devices have no serial.
     */
    private static UsbDevice device(int deviceClass, int interfaceClass, int vid, int endpointType) {
        UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, endpointType, 64, 0) });
        UsbConfiguration cfg = new UsbConfiguration(1, null, 0, 50);
        cfg.setInterfaces(new Parcelable[] { intf });
        return new UsbDevice.Builder("/dev/bus/usb/001/009", vid, 1, deviceClass, 0, 0, null, null, "1.0",
                new UsbConfiguration[] { cfg }, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override public String getSerial(String pkg) { return null; }
                });
    }

    @Test public void printerRecognition() {
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK, vendor = UsbConstants.USB_CLASS_VENDOR_SPEC;
        // Printer class at device or interface level passes whatever the vendor. HID device class
        // fails even for vendor 0x0416. With a vendor-specific interface, 0x0416 passes and 0x1234
        // fails, and an interrupt-only endpoint fails.
        assertTrue(PrinterLink.looksLikePrinter(device(UsbConstants.USB_CLASS_PRINTER, vendor, 0x1234, bulk)));
        assertTrue(PrinterLink.looksLikePrinter(device(0, UsbConstants.USB_CLASS_PRINTER, 0x1234, bulk)));
        assertFalse(PrinterLink.looksLikePrinter(device(UsbConstants.USB_CLASS_HID, vendor, 0x0416, bulk)));
        assertTrue(PrinterLink.looksLikePrinter(device(0, vendor, 0x0416, bulk)));
        assertFalse(PrinterLink.looksLikePrinter(device(0, vendor, 0x1234, bulk)));
        assertFalse(PrinterLink.looksLikePrinter(device(0, vendor, 0x0416, UsbConstants.USB_ENDPOINT_XFER_INT)));
    }

    @Test public void grantListsDefaultsThenSavedPackagesAndOwnUidOnlyInLanMode() {
        // The saved list splits on commas, semicolons and spaces, and drops empties and repeats,
        // including the built-in default. The result is the default first, then a.b and c.d in
        // saved order.
        PrintBridgeService.prefs(ctx).edit().putString("grant_pkgs", "a.b, c.d;;a.b com.ipos.fabi").commit();
        assertEquals(Arrays.asList("com.ipos.fabi", "a.b", "c.d"), Arrays.asList(SystemTasks.packages(ctx)));
        // lan_bridge is unset here and counts as LAN mode, so the app's own uid is listed; turning
        // it off empties the list.
        assertEquals(Collections.singletonList(ctx.getApplicationInfo().uid), SystemTasks.uids(ctx, null));
        PrintBridgeService.prefs(ctx).edit().putBoolean("lan_bridge", false).commit();
        assertTrue(SystemTasks.uids(ctx, null).isEmpty());
    }

    @Test public void sharedSerialWithoutUsbPathsFallsBackToPlugOrder() throws Exception {
        // With no AdbDevice in this test there are no USB paths, and the shared serial "SAME"
        // cannot tell the printers apart.
        UsbPrinter.attach(ctx, "/dev/bus/usb/001/002", 0x0416, 0x5011, "SAME", true);
        UsbPrinter.attach(ctx, "/dev/bus/usb/001/003", 0x0416, 0x5011, "SAME", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> Ui.find(a, android.widget.TextView.class, "Máy in đang cắm (2):") != null);
        // Keys then fall back to plug order: the first printer gets "" and port 9100, the second
        // gets "#1" and port 9101.
        assertEquals(9100, PrintBridgeService.instance.portFor(""));
        assertEquals(9101, PrintBridgeService.instance.portFor("#1"));
    }
}
