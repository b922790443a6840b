/*
 * Starts PrintBridgeService for any broadcast it receives, after logging the action; it does not
 * filter on the action.
 */
package vn.obvivo.posfix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tự khởi động PrintBridgeService khi nhận sự kiện hệ thống (vd sau khi máy POS boot). */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        PrintBridgeService.log("Nhận sự kiện: " + i.getAction());
        PrintBridgeService.start(ctx);
    }
}
