/*
 * Builds boot animation content for the current screen. It takes the screen's natural size, draws
 * a full-screen frame with the logo centred on a solid background, and packs that bitmap into an
 * uncompressed bootanimation.zip. It also produces shell scripts, run over ADB, that install the
 * zip and later restore the original. The install and restore scripts share the BACKUP_DIR and
 * MAGISK_MOD paths, so restore can only undo what install recorded there.
 */
package vn.obvivo.posfix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Dựng ảnh logo theo kích thước màn hình + tạo bootanimation.zip chuẩn Android. */
public class BootLogo {

    /**
     * Backups are named by the original path with '/' turned into '_', so
     * /system/media/bootanimation.zip is saved as _system_media_bootanimation.zip, and
     * restoreScript reverses this with tr.
     */
    public static final String BACKUP_DIR = "/data/local/xcode_bootlogo_backup";
    /**
     * installScript fills this module directory only when no direct write succeeded; restoreScript
     * always deletes it as a whole.
     */
    public static final String MAGISK_MOD = "/data/adb/modules/xcode_bootlogo";

    /** Vẽ khung (bg) kích thước cố định, logo thu phóng vừa khung và đặt giữa. */
    public static Bitmap buildFrame(Bitmap logo, int width, int height, int bg, int logoPct) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        c.drawColor(bg);
        if (logo != null) {
            // fit: logo chiếm tối đa logoPct% mỗi chiều của khung, giữ tỉ lệ
            float scale = Math.min(width * logoPct / 100f / logo.getWidth(),
                    height * logoPct / 100f / logo.getHeight());
            // Example: a 1080x1920 frame with logoPct 60 and a 500x500 logo gives scale =
            // min(648/500, 1152/500) = 1.296, so sw = sh = 648, x = 216 and y = 636.
            int sw = Math.round(logo.getWidth() * scale);
            int sh = Math.round(logo.getHeight() * scale);
            int x = (width - sw) / 2;
            int y = (height - sh) / 2;
            // With a null source rect the whole logo is stretched into the target rect; the filter
            // flag smooths the scaling.
            c.drawBitmap(logo, null, new Rect(x, y, x + sw, y + sh), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        return frame;
    }

    public static void copy(File src, File dst) throws Exception {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

    public static void writeZip(File out, Bitmap img) throws Exception {
        writeZip(out, img, false);
    }

    /** bootanimation.zip: 1 frame tĩnh hoặc 10 frame fade ngắn. */
    public static void writeZip(File out, Bitmap img, boolean animate) throws Exception {
        int w = img.getWidth(), h = img.getHeight();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
        // STORED entries need size, compressed size and CRC set before putNextEntry, which
        // putStored does for every entry.
        zip.setMethod(ZipOutputStream.STORED);
        if (animate) {
            // desc: width height fps — part0 (10 frame fade-in), part1 (giữ hình)
            String txt = w + " " + h + " 10\np 1 0 part0\np 0 0 part1\n";
            // In desc.txt, "p 1 0 part0" plays the fade once with no pause, and "p 0 0 part1"
            // loops the still frame until boot ends.
            putStored(zip, "desc.txt", txt.getBytes("US-ASCII"));

            putStored(zip, "part0/", new byte[0]);
            // The top-left pixel is used as the background colour, since buildFrame fills the
            // margins around the logo with bg; OR-ing 0xFF000000 makes each fade frame start fully
            // opaque.
            int bg = img.getPixel(0, 0);
            for (int i = 0; i < 10; i++) {
                Bitmap f = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(f);
                c.drawColor(0xFF000000 | bg);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                // Alpha climbs in ten steps: i=0 gives 26, i=4 gives 128 and i=9 gives 255, so the
                // last fade frame matches part1.
                p.setAlpha(Math.round(255f * (i + 1) / 10));
                c.drawBitmap(img, 0, 0, p);
                // Five-digit zero padding keeps the frame names 00000 to 00009 in playback order
                // when sorted.
                putStored(zip, String.format(Locale.US, "part0/%05d.png", i), png(f));
                f.recycle();
            }
            putStored(zip, "part1/", new byte[0]);
            putStored(zip, "part1/00000.png", png(img));
        } else {
            // Static mode has a single part that loops one frame at 5 fps.
            String txt = w + " " + h + " 5\np 0 0 part0\n";
            putStored(zip, "desc.txt", txt.getBytes("US-ASCII"));
            putStored(zip, "part0/", new byte[0]);
            putStored(zip, "part0/00000.png", png(img));
        }
        zip.close();
    }

    private static byte[] png(Bitmap b) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bo);
        return bo.toByteArray();
    }

    private static void putStored(ZipOutputStream z, String name, byte[] data) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        CRC32 c = new CRC32();
        c.update(data);
        e.setCrc(c.getValue());
        z.putNextEntry(e); z.write(data); z.closeEntry();
    }

    /**
     * Script shell (chạy qua ADB) để cài zip: sao lưu file gốc 1 lần → ghi đè mọi vị trí bootanimation.zip
     * có thật → dự phòng module Magisk systemless nếu không ghi được vị trí nào.
     */
    public static String installScript(String remoteZip) {
        // remoteZip is quoted with single quotes. A file is written only where cmp confirms the
        // copy. A ".new" marker records targets that had no original, so restore deletes them
        // instead. OK is 1 after a direct write and 2 after the Magisk fallback, where /product
        // and /vendor paths are nested under system/. XCODE_DONE is printed only when OK is not 0.
        return "SRC='" + remoteZip + "'\n"
                + "BK=" + BACKUP_DIR + "\n"
                + "mkdir -p $BK\n"
                + "for m in /system / /product /system/product /oem /vendor; do mount -o rw,remount $m 2>/dev/null; done\n"
                + "TARGETS=''\n"
                + "for f in /system/media/bootanimation.zip /product/media/bootanimation.zip /system/product/media/bootanimation.zip /oem/media/bootanimation.zip /vendor/media/bootanimation.zip; do\n"
                + "  [ -f $f ] && TARGETS=\"$TARGETS $f\"\n"
                + "done\n"
                + "[ -z \"$TARGETS\" ] && TARGETS=/system/media/bootanimation.zip\n"
                + "OK=0\n"
                + "for f in $TARGETS; do\n"
                + "  n=$(echo $f | tr '/' '_')\n"
                + "  if [ -f $f ] && [ ! -f $BK/$n ]; then cp -p $f $BK/$n && echo \"Sao luu: $f\"; fi\n"
                + "  [ -f $BK/$n ] || echo none > $BK/$n.new\n"
                + "  if cp $SRC $f 2>/dev/null && cmp -s $SRC $f; then chmod 644 $f; chown 0:0 $f; OK=1; echo \"Da ghi: $f\"; else echo \"Khong ghi duoc (chi doc): $f\"; fi\n"
                + "done\n"
                + "if [ $OK = 0 ] && [ -d /data/adb/modules ]; then\n"
                + "  M=" + MAGISK_MOD + "\n"
                + "  for f in $TARGETS; do d=$M$(dirname $f); case $f in /product/*) d=$M/system$(dirname $f);; /vendor/*) d=$M/system$(dirname $f);; esac; mkdir -p $d; cp $SRC $d/bootanimation.zip; chmod 644 $d/bootanimation.zip; done\n"
                + "  printf 'id=xcode_bootlogo\\nname=Xcode Boot Logo\\nversion=1.0\\nversionCode=1\\nauthor=Xcode\\ndescription=Logo khoi dong Xcode\\n' > $M/module.prop\n"
                + "  OK=2; echo 'Da cai qua module Magisk (systemless)'\n"
                + "fi\n"
                + "sync\n"
                + "[ $OK != 0 ] && echo XCODE_DONE\n";
    }

    /** Kích thước thật của màn hình theo chiều tự nhiên (đổi chỗ w/h khi đang xoay 90°/270°). */
    public static int[] naturalSize(Context c) {
        // getRealMetrics includes the system bars. A display reporting 1920x1080 at ROTATION_90
        // returns {1080, 1920}.
        android.view.Display d = ((android.view.WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.util.DisplayMetrics m = new android.util.DisplayMetrics();
        d.getRealMetrics(m);
        int w = m.widthPixels, h = m.heightPixels;
        int rot = d.getRotation();
        if (rot == android.view.Surface.ROTATION_90 || rot == android.view.Surface.ROTATION_270) {
            int t = w; w = h; h = t;
        }
        return new int[]{w, h};
    }

    /** Script shell khôi phục bootanimation.zip gốc từ bản sao lưu và gỡ module Magisk. */
    public static String restoreScript() {
        // The Magisk module is removed first. Each ".new" marker then deletes the installed file,
        // and every other backup is copied back. XCODE_DONE is printed unconditionally.
        return "BK=" + BACKUP_DIR + "\n"
                + "for m in /system / /product /system/product /oem /vendor; do mount -o rw,remount $m 2>/dev/null; done\n"
                + "rm -rf " + MAGISK_MOD + "\n"
                + "for b in $BK/_*; do\n"
                + "  [ -f \"$b\" ] || continue\n"
                + "  case $b in *.new) f=$(basename $b .new | tr '_' '/'); rm -f $f && echo \"Xoa: $f\"; continue;; esac\n"
                + "  f=$(basename $b | tr '_' '/')\n"
                + "  cp -p $b $f && chmod 644 $f && echo \"Khoi phuc: $f\"\n"
                + "done\n"
                + "sync\n"
                + "echo XCODE_DONE\n";
    }
}
