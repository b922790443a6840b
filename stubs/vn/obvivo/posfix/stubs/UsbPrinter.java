/*
 * Stand-in for a USB printer (a device: not rebuilt). attach() plugs a printer-class device with a
 * bulk OUT and a bulk IN endpoint into Robolectric's UsbManager; the Connection shadow, registered
 * in robolectric.properties, keeps every byte sent to a bulk OUT endpoint so that it can be read
 * back with received(), and answers bulk IN reads with no status bytes. attach() also puts a "usb"
 * system service in Robolectric's ServiceManager for UsbHelper: getDeviceList fills the Bundle with
 * the attached devices and grantDevicePermission grants the packages of that uid, as Android's USB
 * service does.
 */
package vn.obvivo.posfix.stubs;

import android.content.Context;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

public class UsbPrinter {
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Where received bytes are also copied (the start sets a file), or null. */
    public static volatile OutputStream sink;

    /** Attaches a printer at /dev/bus/usb/BBB/DDD, with or without USB permission for the app. */
    public static UsbDevice attach(Context ctx, String name, int vid, int pid, String serial, boolean permission) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration cfg = new UsbConfiguration(1, null, 0, 50);
        cfg.setInterfaces(new Parcelable[] { intf });
        UsbDevice d = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Stand-in", "POS-80 Printer", "1.0",
                new UsbConfiguration[] { cfg }, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String pkg) { return serial; }
                });
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(d, permission);
        ShadowServiceManager.addBinderService(Context.USB_SERVICE, IUsbManager.class, (IUsbManager) Proxy.newProxyInstance(
                IUsbManager.class.getClassLoader(), new Class<?>[] { IUsbManager.class }, (proxy, m, a) -> {
                    if (m.getName().equals("getDeviceList"))
                        for (UsbDevice u : usb.getDeviceList().values()) ((Bundle) a[0]).putParcelable(u.getDeviceName(), u);
                    if (m.getName().equals("grantDevicePermission"))
                        for (String pkg : ctx.getPackageManager().getPackagesForUid((Integer) a[1]))
                            usb.grantPermission((UsbDevice) a[0], pkg);
                    return null;
                }));
        return d;
    }

    /** Every byte the printers have received so far. */
    public static byte[] received() {
        synchronized (received) { return received.toByteArray(); }
    }

    public static void clear() {
        synchronized (received) { received.reset(); }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) return 0;
            synchronized (received) {
                received.write(buf, off, len);
                try { if (sink != null) { sink.write(buf, off, len); sink.flush(); } } catch (Exception ignored) {}
            }
            return len;
        }

        @Implementation
        @Override protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            return bulkTransfer(ep, buf, 0, len, timeout);
        }
    }
}
