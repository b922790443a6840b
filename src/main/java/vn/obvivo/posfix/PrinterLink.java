/*
 * Wraps one USB device for raw printing through android.hardware.usb. Static checks decide whether
 * a device counts as a printer, open claims an interface that has a bulk OUT endpoint, write
 * pushes data through it in chunks, and readStatus reads from an optional bulk IN endpoint. The
 * connection, the claimed interface and both endpoints are shared state guarded by the object's
 * monitor. open must succeed, which needs USB permission already held, before write or readStatus
 * do anything. close clears all of it so open can run again.
 */
package vn.obvivo.posfix;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

/** Mot ket noi in tren Java thuan qua android.hardware.usb. */
public class PrinterLink {
    public final String key;
    /**
     * Public and not final, so callers may replace it; open, describe and close work on whatever
     * device is set at the time of the call.
     */
    public UsbDevice device;
    private UsbDeviceConnection conn;
    private UsbInterface intf;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;

    public PrinterLink(String key, UsbDevice device) { this.key = key; this.device = device; }

    /**
     * Returns the first endpoint that is both bulk and host-to-device, or null; open and
     * looksLikePrinter both treat null as "this interface cannot take print data".
     */
    private static UsbEndpoint findBulkOut(UsbInterface i) {
        for (int e = 0; e < i.getEndpointCount(); e++) {
            UsbEndpoint ep = i.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    /** Cac vendor-id duoc coi la may in (dung khi interface class la vendor 0xFF). */
    private static final int[] PRINTER_VIDS = {
            0x0416, 0x04B8, 0x6868, 0x0FE6, 0x0519, 0x154F, 0x1FC9, 0x0483, 0x28E9,
            0x1203, 0x0A5F, 0x20D1, 0x195F, 0x1664, 0x2D84, 0x0DD4, 0x1504, 0x0471,
    };

    static boolean isPrinterVendor(int vid) {
        for (int v : PRINTER_VIDS) if (v == vid) return true;
        return false;
    }

    /**
     * Xac dinh mot USB device co phai may in ESC/POS hay khong.
     * Uu tien: (1) interface class 7 (Printer); (2) thiet bi HID thi khong phai;
     * (3) interface vendor (0xFF) + co bulk OUT + VID nam trong danh sach may in da biet.
     * Khong dung class 0xFF thuan.
     */
    public static boolean looksLikePrinter(UsbDevice d) {
        // A printer class on the device, or on any interface below, wins before the HID rejection,
        // so a composite device that declares printer class is accepted.
        if (d.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++)
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        // Only the device-level class is tested here, so a device of class 0 with HID interfaces
        // still reaches the vendor check below.
        if (d.getDeviceClass() == UsbConstants.USB_CLASS_HID) return false;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface it = d.getInterface(i);
            // All three conditions must hold on the same interface; a vendor-specific interface
            // with bulk OUT on a device whose vendor id is not in the table still yields false.
            if (it.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && findBulkOut(it) != null && isPrinterVendor(d.getVendorId())) return true;
        }
        return false;
    }

    /**
     * epIn is not required, so a link with no bulk IN endpoint still counts as open.
     */
    public synchronized boolean isOpen() { return conn != null && epOut != null; }

    public synchronized boolean open(UsbManager mgr) {
        if (isOpen()) return true;
        // Returns false without asking for permission; permission has to be granted beforehand,
        // for example by UsbHelper.
        if (!mgr.hasPermission(device)) return false;
        UsbInterface printIf = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface it = device.getInterface(i);
            // The first interface with bulk OUT is taken, then replaced by any later printer-class
            // interface that has one; with [vendor+OUT, printer+OUT] the second is chosen, and
            // among several printer-class interfaces the last wins.
            if (findBulkOut(it) != null && (printIf == null || it.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)) printIf = it;
        }
        if (printIf == null) return false;
        UsbDeviceConnection c = mgr.openDevice(device);
        if (c == null) return false;
        // force=true lets the claim detach a kernel driver; on failure the freshly opened
        // connection is closed so it is not leaked.
        if (!c.claimInterface(printIf, true)) { c.close(); return false; }
        conn = c; intf = printIf; epOut = findBulkOut(printIf); epIn = null;
        // The last bulk IN endpoint on the claimed interface becomes epIn; if there is none it
        // stays null and readStatus returns 0.
        for (int e = 0; e < printIf.getEndpointCount(); e++) {
            UsbEndpoint ep = printIf.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) epIn = ep;
        }
        return true;
    }

    /** Doc du lieu trang thai tu bulk IN vao buf; tra so byte doc duoc, 0 neu khong doc duoc. */
    public synchronized int readStatus(byte[] buf, int timeoutMs) {
        if (!isOpen() || epIn == null) return 0;
        // Timeouts and errors (negative results) collapse to 0, the same as an empty read.
        int n = conn.bulkTransfer(epIn, buf, buf.length, timeoutMs);
        return n > 0 ? n : 0;
    }

    public synchronized void close() {
        // The interface is released before the connection closes; any exception is swallowed so
        // the fields below are always reset.
        try { if (conn != null) { if (intf != null) conn.releaseInterface(intf); conn.close(); } } catch (Throwable ignored) {}
        conn = null; intf = null; epOut = null; epIn = null;
    }

    public String describe() {
        String name = null;
        // getProductName is only called on API 21 and later; older devices and blank names fall
        // back to the generic label.
        try { if (Build.VERSION.SDK_INT >= 21) name = device.getProductName(); } catch (Throwable ignored) {}
        String ids = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
        // Example: vendor 0x1234, product 0x00AB and no name give "Máy in USB (1234:00AB)".
        return (name != null && name.trim().length() > 0 ? name.trim() + " " : "Máy in USB ") + "(" + ids + ")";
    }

    public synchronized boolean write(byte[] buf, int off, int len) {
        if (!isOpen()) return false;
        // goi nho: 32 x max packet size, toi da 4096, toi thieu 64
        int chunk = Math.min(4096, epOut.getMaxPacketSize() * 32);
        if (chunk < 64) chunk = 64;
        int end = off + len;
        long lastProgress = System.currentTimeMillis();
        // bulkTransfer here sends from index 0, so each slice of buf is copied to the start of
        // tmp.
        byte[] tmp = new byte[chunk];
        int fastFails = 0;
        while (off < end) {
            int n = Math.min(chunk, end - off);
            System.arraycopy(buf, off, tmp, 0, n);
            long t0 = System.currentTimeMillis();
            int w = conn.bulkTransfer(epOut, tmp, n, 5000);
            long dt = System.currentTimeMillis() - t0;
            // A partial write advances off by w only, and the remainder is sent on the next pass.
            if (w > 0) { lastProgress = System.currentTimeMillis(); off += w; fastFails = 0; continue; }
            if (dt < 800) { if (++fastFails >= 3) return false; }  // loi nhanh lap = ket noi chet
            else fastFails = 0;
            // A slow failure (800 ms or more, typically the 5 s timeout) resets fastFails, so a
            // printer that keeps timing out fails only after 60 s with no progress.
            if (System.currentTimeMillis() - lastProgress > 60000) return false;
            // An interrupt is ignored and the retry loop continues.
            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
        }
        return true;
    }
}
