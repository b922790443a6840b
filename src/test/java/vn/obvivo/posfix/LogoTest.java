/*
 * Covers the boot-logo screen and BootLogo: picking the built-in or a chosen image, exporting
 * bootanimation.zip, refusing install while unlicensed, and the zip and frame layouts. Native
 * graphics mode makes Bitmap pixels real, so colours and zip contents can be read back. JUnit
 * builds a new test instance per method, so every test gets its own MainActivity through the field
 * initialiser.
 */
package vn.obvivo.posfix;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoTest {
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After public void stop() throws Exception { Ui.stopService(); }

    /**
     * desc.txt is plain text, so reading an entry as US-ASCII gives back exactly what was written.
     */
    private static String read(ZipFile z, String name) throws Exception {
        return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), "US-ASCII");
    }

    /**
     * The logo is centred with a margin, so pixel (0,0) of the preview is always background
     * colour.
     */
    private int previewCorner() {
        return ((BitmapDrawable) Ui.first(a, ImageView.class).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test public void builtInLogoIsPreviewedAndExportedAsFadingBootAnimation() throws Exception {
        Ui.find(a, Button.class, "Dùng logo Xcode có sẵn (nền trắng)").performClick();
        assertNotNull(Ui.find(a, EditText.class, "#FFFFFF"));
        assertEquals(0xFFFFFFFF, previewCorner());
        Ui.find(a, Button.class, "Xuất file bootanimation.zip (để cài bằng máy tính)").performClick();
        File out = new File(a.getExternalFilesDir(null), "bootanimation.zip");
        assertTrue(Ui.dialogMessage(Ui.waitDialog("Đã xuất file")).endsWith("File: " + out.getAbsolutePath()));
        int[] sz = BootLogo.naturalSize(a);
        try (ZipFile z = new ZipFile(out)) {
            // In the bootanimation format the first line is width, height and fps (10 here), and
            // each "p count pause folder" line is one part. Here part0 plays once and part1, with
            // count 0, loops until boot ends.
            assertEquals(sz[0] + " " + sz[1] + " 10\np 1 0 part0\np 0 0 part1\n", read(z, "desc.txt"));
            List<String> names = new ArrayList<>();
            for (ZipEntry e : Collections.list(z.entries())) {
                // Android's boot animation player needs zip entries stored uncompressed, so every
                // entry must be STORED.
                assertEquals(ZipEntry.STORED, e.getMethod());
                names.add(e.getName());
            }
            assertEquals(14, names.size());
            assertTrue(names.contains("part0/00009.png") && names.contains("part1/00000.png"));
        }
    }

    @Test public void pickedImageWithBadColourFallsBackToBlack() throws Exception {
        File png = File.createTempFile("logo", ".png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Ui.find(a, Button.class, "Chọn ảnh logo khác (PNG/JPG)").performClick();
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        // The button starts a chooser, and the GET_CONTENT request it wraps is in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The bad colour "zzz" is set before the picked image arrives. The image itself is fully
        // transparent, so the black corner can only come from the fallback background.
        Ui.find(a, EditText.class, "#000000").setText("zzz");
        Shadows.shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("Mã màu sai, dùng màu đen", ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF000000, previewCorner());
    }

    @Test public void installIsRefusedWhileUnlicensed() {
        Ui.find(a, Button.class, "Dùng logo Xcode có sẵn (nền trắng)").performClick();
        Ui.find(a, Button.class, "CÀI LOGO KHỞI ĐỘNG").performClick();
        assertEquals("Chưa kích hoạt bản quyền - nhập key ở mục Bản quyền", ShadowToast.getTextOfLatestToast());
        // The script file is absent, which shows the licence check happens before anything is
        // written.
        assertFalse(new File(a.getFilesDir(), "install_logo.sh").exists());
    }

    @Test public void staticZipHasOneFrameAtFiveFps() throws Exception {
        File out = File.createTempFile("boot", ".zip");
        BootLogo.writeZip(out, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        try (ZipFile z = new ZipFile(out)) {
            // A still image gives a single looping part (count 0) at 5 fps, with width and height
            // taken from the 8×6 bitmap; the zip holds three entries.
            assertEquals("8 6 5\np 0 0 part0\n", read(z, "desc.txt"));
            assertEquals(3, z.size());
            assertNotNull(z.getEntry("part0/00000.png"));
        }
    }

    @Test public void frameCentresLogoScaledToInset() {
        Bitmap logo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFFF0000);
        // Frame 100×200 with inset 50: the 10×10 logo is scaled to 50 px and centred at (50,100),
        // covering x 25..74 and y 75..124. So (26,76) is red, while (23,100) and (50,73) lie just
        // outside and are blue.
        Bitmap f = BootLogo.buildFrame(logo, 100, 200, 0xFF0000FF, 50);
        assertEquals(0xFFFF0000, f.getPixel(50, 100));
        assertEquals(0xFFFF0000, f.getPixel(26, 76));
        assertEquals(0xFF0000FF, f.getPixel(23, 100));
        assertEquals(0xFF0000FF, f.getPixel(50, 73));
    }
}
