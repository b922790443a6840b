package vn.obvivo.posfix;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import vn.obvivo.posfix.stubs.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private MainActivity a;

    @Before public void attachPrinterAndStart() throws Exception {
        UsbPrinter.clear();
        UsbPrinter.attach(org.robolectric.RuntimeEnvironment.getApplication(),
                "/dev/bus/usb/001/002", 0x0416, 0x5011, "SN001", true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> Ui.find(a, TextView.class, "Máy in đang cắm (1):") != null);
    }

    @After public void stop() throws Exception { Ui.stopService(); }

    private static String received() { return new String(UsbPrinter.received(), StandardCharsets.ISO_8859_1); }

    @Test public void printerIsListedAsNumberOneOnPort9100() {
        assertNotNull(Ui.find(a, TextView.class, "MÁY SỐ 1   →   FABi: LAN  127.0.0.1 : 9100"));
        assertEquals(9100, PrintBridgeService.instance.portFor("-SN001"));
    }

    @Test public void testBillIsFramedWithEscPosInitAndCut() throws Exception {
        Ui.find(a, Button.class, "In thử bill").performClick();
        Ui.waitFor(() -> received().endsWith("\u001dVB\u0000"));
        String r = received();
        assertTrue(r, r.startsWith("\u001b@\u001ba\u0001XCODE POS FIX\n"));
    }

    @Test public void testLabelEndsWithPrint() throws Exception {
        Ui.find(a, Button.class, "In thử tem").performClick();
        Ui.waitFor(() -> received().endsWith("\"\r\nPRINT 1,1\r\n"));
        assertTrue(received().startsWith("SIZE 40 mm,30 mm\r\n"));
    }

    @Test public void unlicensedJobIsDroppedAndDeviceCodePrinted() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 9100)) {
            OutputStream o = s.getOutputStream();
            o.write("BILL-CONTENT".getBytes(StandardCharsets.US_ASCII));
            s.shutdownOutput();
            Ui.waitFor(() -> received().contains(License.deviceCode(a)));
        }
        assertFalse(received().contains("BILL-CONTENT"));
    }

    @Test public void serverShutDownAsItStartsLeavesItsPortFree() throws Exception {
        // a restart can shut a server down at any point of its start; wait a little longer each time
        for (int i = 0; i < 300; i++) {
            PrintBridgeService.ServerThread t = PrintBridgeService.instance.new ServerThread(9150, true);
            t.start();
            for (long end = System.nanoTime() + i % 60 * 5000L; System.nanoTime() < end; ) { }
            t.shutdown();
            t.join();
            new java.net.ServerSocket(9150).close();
        }
    }

    @Test public void testPrintAllReachesEveryPrinter() throws Exception {
        Ui.find(a, Button.class, "In thử TẤT CẢ máy in (mỗi tờ ghi IP để khai báo FABi)").performClick();
        Ui.waitFor(() -> received().contains("MAY IN SO 1"));
    }

    @Test public void changeNumberMovesPrinterToItsNewPort() throws Exception {
        Ui.find(a, Button.class, "Đổi số máy").performClick();
        AlertDialog d = Ui.waitDialog("Gán máy này thành");
        org.robolectric.Shadows.shadowOf(d).clickOnItem(1);
        assertEquals("Đã đổi. Máy này giờ là máy số 2 (127.0.0.2)", ShadowToast.getTextOfLatestToast());
        assertEquals(9101, PrintBridgeService.instance.portFor("-SN001"));
        Ui.waitFor(() -> Ui.find(a, TextView.class, "MÁY SỐ 2   →   FABi: LAN  127.0.0.2 : 9100") != null);
    }

    @Test public void directUsbModeListsAttachedPrintersInsteadOfPorts() throws Exception {
        Ui.find(a, CheckBox.class, null).performClick();
        assertFalse(PrintBridgeService.lanMode(a));
        Ui.waitFor(() -> Ui.find(a, TextView.class,
                "• POS-80 Printer (0416:5011)  [/dev/bus/usb/001/002]") != null);
        assertNull(Ui.find(a, TextView.class, "MÁY SỐ 1   →   FABi: LAN  127.0.0.1 : 9100"));
        a.onNewIntent(new android.content.Intent().putExtra("lan_bridge", true));
        assertTrue(PrintBridgeService.lanMode(a));
    }
}
