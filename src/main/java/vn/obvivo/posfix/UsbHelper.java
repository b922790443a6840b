/*
 * Runs as a separate process under app_process. It reaches the USB system service and IUsbManager
 * through reflection and collects attached devices into a Bundle. It then prints a DEV line per
 * device, or grants each argument UID on every device that PrinterLink.looksLikePrinter accepts.
 * Output lines are GRANT_OK or GRANT_FAIL per grant, then DONE with the count, or a single ERROR;
 * SystemTasks parses these lines.
 */
package vn.obvivo.posfix;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Iterator;

/**
 * Chay duoi dang: CLASSPATH=&lt;apk&gt; app_process /system/bin vn.obvivo.posfix.UsbHelper ...
 *  - "list"                  : liet ke USB device, danh dau may in
 *  - &lt;mode&gt; uid1 uid2 ... : cap quyen USB (grantDevicePermission) cho cac UID do,
 *                              voi cac thiet bi la may in hien co
 * Dung IUsbManager qua reflection.
 * Ket qua in ra stdout.
 */
public class UsbHelper {
    public static void main(String[] args) {
        try {
            IBinder b = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "usb");
            Object mgr = Class.forName("android.hardware.usb.IUsbManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, b);

            Bundle list = new Bundle();
            mgr.getClass().getMethod("getDeviceList", Bundle.class).invoke(mgr, list);
            // The class loader must be set so the Bundle can unparcel UsbDevice entries.
            list.setClassLoader(UsbDevice.class.getClassLoader());

            // No arguments means "list"; any other first word, such as "grant", grants to args[1]
            // onward.
            String mode = args.length > 0 ? args[0] : "list";
            int granted = 0;
            for (String key : list.keySet()) {
                UsbDevice d = list.getParcelable(key);
                if (d == null) continue;
                boolean printer = PrinterLink.looksLikePrinter(d);
                String ids = String.format("%04X:%04X", d.getVendorId(), d.getProductId());
                if ("list".equals(mode)) {
                    System.out.println("DEV " + key + " " + ids + (printer ? " PRINTER" : ""));
                    continue;
                }
                if (!printer) continue; // CHI cap quyen may in
                for (int i = 1; i < args.length; i++) {
                    // A non-numeric UID throws outside the inner try, so the outer catch prints
                    // ERROR and no DONE line follows.
                    int uid = Integer.parseInt(args[i]);
                    try {
                        mgr.getClass().getMethod("grantDevicePermission",
                                UsbDevice.class, int.class).invoke(mgr, d, uid);
                        System.out.println("GRANT_OK " + ids + " uid=" + uid);
                        granted++;
                    } catch (Throwable t) {
                        // Reflection wraps failures in an InvocationTargetException, so the cause
                        // is printed when there is one.
                        Throwable c = t.getCause() != null ? t.getCause() : t;
                        System.out.println("GRANT_FAIL " + ids + " uid=" + uid + " " + c);
                    }
                }
            }
            System.out.println("DONE " + granted);
        } catch (Throwable t) {
            Throwable c = t.getCause() != null ? t.getCause() : t;
            System.out.println("ERROR " + c);
        }
    }
}
