/*
 * Logs the attach, sends PrintBridgeService the RESTART action (as a foreground service on API 26
 * and later), and finishes without showing anything.
 */
package vn.obvivo.posfix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/** May in vua duoc cam vao: khoi dong lai service roi dong activity. */
public class UsbAttachActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        PrintBridgeService.log("Máy in USB được cắm vào");
        Intent i = new Intent(this, PrintBridgeService.class);
        i.setAction(PrintBridgeService.ACTION_RESTART);
        try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i); } catch (Throwable ignored) {}
        finish();
    }
}
