package vn.obvivo.posfix;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Tat che do tam ngu USB + cap quyen in + cai logo khoi dong qua ADB noi bo. */
public class SystemTasks {
    /**
     * installLogo, restoreLogo and fixUsb call it without a null check, while uids accepts null.
     */
    public interface Log { void log(String s); }

    // Tat autosuspend USB ngay lap tuc roi in ra gia tri hien tai
    public static final String USBFIX_NOW =
        "echo -1 > /sys/module/usbcore/parameters/autosuspend; "
      + "for f in /sys/bus/usb/devices/*/power/control; do echo on > $f; done; "
      + "for f in /sys/bus/usb/devices/*/power/autosuspend_delay_ms; do echo -1 > $f 2>/dev/null; done; "
      + "echo AUTOSUSPEND=$(cat /sys/module/usbcore/parameters/autosuspend)";

    // Noi dung file init .rc tat autosuspend moi lan khoi dong
    public static final String USBFIX_RC =
        "on early-boot\n    write /sys/module/usbcore/parameters/autosuspend -1\n\n"
      + "on property:sys.boot_completed=1\n    write /sys/module/usbcore/parameters/autosuspend -1\n";

    // Ket qua cua installLogo
    public static final int LOGO_OK = 0, LOGO_NEED_REBOOT = 1, LOGO_FAIL = 2;

    // Cai logo boot + file .rc dat autosuspend=-1.
    public static int installLogo(Context ctx, String logoPath, Log log) {
        AdbClient c = null;
        try {
            c = connect(ctx, 60000);
            // Records whether the session was root before toRoot; at the end this decides between
            // unroot (undoing the elevation) and a plain close.
            boolean wasRoot = isRoot(c);
            c = toRoot(ctx, c, log);
            // b1: dam bao phan vung he thong ghi duoc
            String rm = c.exec("remount:", 60000);
            logLines(log, rm);
            // RW_OK is printed only if the test file can be both created and deleted.
            String probe = c.shell(
                "mkdir -p /system/media; touch /system/media/.xtest && rm /system/media/.xtest && echo RW_OK", 10000);
            if (!probe.contains("RW_OK")) {
                // Setting c to null after closing keeps finally from closing it twice.
                if (rm.toLowerCase().contains("reboot")) { if (!wasRoot) unroot(c); else c.close(); c = null; return LOGO_NEED_REBOOT; }
                // The connection stays open on this path; finally closes it.
                log.log("Không ghi được phân vùng hệ thống: " + probe.trim()); return LOGO_FAIL;
            }
            // b2: day file + cai .rc autosuspend va logo
            String script =
                "cp '" + logoPath.replace("'", "'\\''") + "' /data/local/tmp/xcode_bootanimation.zip && chmod 644 /data/local/tmp/xcode_bootanimation.zip\n"
              + BootLogo.installScript("/data/local/tmp/xcode_bootanimation.zip")
              + "printf '" + USBFIX_RC.replace("\n", "\\n") + "' > /system/etc/init/xcode_usbfix.rc; "
              + "chmod 644 /system/etc/init/xcode_usbfix.rc; sync\n";
            // The logo path is single-quoted with each ' turned into '\'', and the rc text goes
            // through printf with newlines as \n escapes; success depends only on XCODE_DONE
            // appearing in the combined output.
            String out = runScript(ctx, c, "install_logo.sh", script, 60000);
            logLines(log, out);
            if (!wasRoot) unroot(c); else c.close(); c = null;
            return out.contains("XCODE_DONE") ? LOGO_OK : LOGO_FAIL;
        } catch (Throwable t) { log.log("Lỗi cài logo: " + t.getMessage()); return LOGO_FAIL; }
        finally { if (c != null) c.close(); }
    }

    // Khoi phuc logo goc
    public static boolean restoreLogo(Context ctx, Log log) {
        AdbClient c = null;
        try {
            c = connect(ctx, 60000);
            boolean wasRoot = isRoot(c);
            c = toRoot(ctx, c, log);
            // Unlike installLogo, there is no writability probe; the result rests only on the
            // XCODE_DONE marker.
            logLines(log, c.exec("remount:", 60000));
            String out = runScript(ctx, c, "restore_logo.sh", BootLogo.restoreScript(), 30000);
            logLines(log, out);
            if (!wasRoot) unroot(c); else c.close(); c = null;
            return out.contains("XCODE_DONE");
        } catch (Throwable t) { log.log("Lỗi khôi phục logo: " + t.getMessage()); return false; }
        finally { if (c != null) c.close(); }
    }

    /**
     * Makes the script world-readable and the files directory world-executable so the ADB shell
     * identity can reach it, then runs it with stderr merged into the returned text.
     */
    private static String runScript(Context ctx, AdbClient c, String name, String body, long timeout) throws Exception {
        File f = new File(ctx.getFilesDir(), name);
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(body.getBytes("UTF-8")); fos.close();
        f.setReadable(true, false);
        ctx.getFilesDir().setExecutable(true, false);
        return c.shell("sh " + f.getAbsolutePath() + " 2>&1", timeout);
    }

    public static final int ADB_PORT = 5555;

    /**
     * Always targets the loopback port, so a daemon must be listening on TCP there.
     */
    public static AdbClient connect(Context ctx, int timeoutMs) throws Exception {
        return AdbClient.connect(ctx, "127.0.0.1", ADB_PORT, timeoutMs);
    }

    /** Cac UID can cap quyen in: UID cua app khi o che do LAN, them cac goi POS khi License cho phep. */
    public static List<Integer> uids(Context ctx, Log log) {
        List<Integer> out = new ArrayList<Integer>();
        // The app's own UID is included only in LAN mode.
        if (PrintBridgeService.lanMode(ctx)) out.add(ctx.getApplicationInfo().uid);
        // Cac goi POS chi duoc cap quyen khi License cho phep
        if (!License.allowed(ctx)) return out;
        for (String pkg : packages(ctx)) {
            try {
                int uid = ctx.getPackageManager().getApplicationInfo(pkg, 0).uid;
                // Duplicate UIDs are skipped; a package that is not installed throws and is passed
                // over, and only a missing default package is logged.
                if (!out.contains(uid)) out.add(uid);
            } catch (Throwable t) { if (log != null && "com.ipos.fabi".equals(pkg)) log.log("Chưa cài FABi (com.ipos.fabi)"); }
        }
        return out;
    }

    public static final String[] DEFAULT_POS_APPS = { "com.ipos.fabi" };

    public static String[] packages(Context ctx) {
        // Defaults come first, then the saved list split on commas, semicolons or whitespace;
        // "a.b, c.d;;a.b" adds a.b and c.d once each, and an empty setting adds nothing.
        String raw = PrintBridgeService.prefs(ctx).getString("grant_pkgs", "");
        List<String> l = new ArrayList<String>();
        for (String d : DEFAULT_POS_APPS) l.add(d);
        for (String p : raw.split("[,;\\s]+")) {
            if (p.trim().length() > 0 && !l.contains(p.trim())) l.add(p.trim());
        }
        return l.toArray(new String[0]);
    }

    /** Tra ve ket noi ADB chay root; neu can thi gui "root:" va ket noi lai. */
    public static AdbClient toRoot(Context ctx, AdbClient c, Log log) throws Exception {
        // Returns the same client unchanged when it is already root.
        if (isRoot(c)) return c;
        // "root:" restarts the daemon, so the old connection is closed and a new one is awaited.
        String msg = c.exec("root:", 8000);
        c.close();
        if (msg.toLowerCase().contains("cannot run as root")) {
            throw new Exception("ROM không cho chạy root (" + msg.trim() + ")");
        }
        // Up to 15 tries one second apart, each connect allowed 30 s; non-root sessions are closed
        // and errors during the restart are ignored.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(1000);
            AdbClient n = null;
            try { n = connect(ctx, 30000); if (isRoot(n)) return n; else n.close(); } catch (Throwable ignored) { if (n != null) n.close(); }
        }
        throw new Exception("Không chuyển được sang root");
    }

    /** Huy quyen root va dong phien hien tai. */
    public static void unroot(AdbClient c) {
        try { c.exec("unroot:", 5000); } catch (Throwable ignored) {}
        c.close();
    }

    /**
     * id -u prints 0 for root, so the trimmed text starting with "0" means root.
     */
    public static boolean isRoot(AdbClient c) throws Exception { return c.shell("id -u", 5000).trim().startsWith("0"); }

    private static void logLines(Log log, String out) {
        for (String ln : out.split("\n")) {
            String t = ln.trim(); if (t.length() == 0 || t.startsWith("WARNING: linker")) continue;
            // substring(9) drops "GRANT_OK " with its trailing space, so "GRANT_OK 1234:00AB
            // uid=10123" becomes the message plus "1234:00AB uid=10123"; lines starting DONE are
            // dropped.
            if (t.startsWith("GRANT_OK")) t = "Đã cấp quyền USB máy in " + t.substring(9);
            else if (t.startsWith("DONE")) continue;
            log.log(t);
        }
    }

    // Chay UsbHelper bang app_process voi CLASSPATH la APK cua app.
    private static String helperCmd(Context ctx, String args) {
        // app_process loads UsbHelper from the APK but runs it under the ADB session's identity
        // (shell, or root after toRoot), not the app's.
        return "CLASSPATH=" + ctx.getApplicationInfo().sourceDir
                + " app_process /system/bin vn.obvivo.posfix.UsbHelper " + args;
    }

    /** Cap quyen USB cho cac UID va tat autosuspend; chuyen sang root khi can. */
    public static boolean fixUsb(Context ctx, Log log) {
        // An empty list skips the grant step, but autosuspend is still checked.
        List<Integer> targetUids = uids(ctx, log);
        AdbClient c = null;
        try {
            c = connect(ctx, 60000);
            boolean grantFailed = false;
            StringBuilder grantArgs = new StringBuilder("grant");
            for (int uid : targetUids) grantArgs.append(' ').append(uid);
            if (!targetUids.isEmpty()) {
                String out = c.shell(helperCmd(ctx, grantArgs.toString()), 20000);
                logLines(log, out);
                if (out.contains("GRANT_FAIL") || out.contains("ERROR")) grantFailed = true;
            }
            String autosuspend = c.shell("cat /sys/module/usbcore/parameters/autosuspend", 5000).trim();
            // Autosuspend chua tat hoac cap quyen loi -> lam lai voi quyen root
            if (!"-1".equals(autosuspend) || grantFailed) {
                boolean wasRoot = isRoot(c);
                c = toRoot(ctx, c, log);
                if (!targetUids.isEmpty())
                    logLines(log, c.shell(helperCmd(ctx, grantArgs.toString()), 20000));
                String s = c.shell(USBFIX_NOW, 10000);
                logLines(log, s);
                if (!wasRoot) unroot(c); else c.close(); c = null;
            } else {
                log.log("USB tự ngủ đã tắt (autosuspend=-1)");
            }
            // true means every command ran without an exception; only a thrown error yields false.
            return true;
        } catch (Throwable t) {
            log.log("ADB nội bộ: " + t.getMessage());
            return false;
        } finally { if (c != null) c.close(); }
    }

    public static void reboot(Context ctx) {
        // Errors are swallowed, so a failed reboot request is silent.
        try { AdbClient c = connect(ctx, 30000); c.exec("reboot:", 3000); c.close(); } catch (Throwable ignored) {}
    }
}
