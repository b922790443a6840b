/*
 * Builds the app's single screen in code and connects it to the background print service, the
 * license checks and the boot-logo tools. onCreate applies any license or mode extras from the
 * launch intent, starts the service, builds the view tree, then starts a two-second polling loop.
 * That loop redraws the license status, the printer list and the log from the service's static
 * state. Most buttons talk to the service by sending intents with action strings such as RESTART,
 * TEST_PRINT and FIX_USB. The logo section keeps the chosen bitmap in memory and renders it
 * through BootLogo into a preview, a zip, or an install run on a worker thread, with results
 * posted back to the UI thread before any dialog opens.
 */
package vn.obvivo.posfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * View references are kept as fields because the polling refresh and the logo helpers update them
 * long after buildUi returns.
 */
public class MainActivity extends Activity {
    /**
     * Request code for the image chooser; onActivityResult ignores any result that comes back with
     * a different code.
     */
    private static final int REQ_PICK = 11;
    /**
     * Opaque ARGB blue shared by the section titles, the large buttons and the printer row
     * headings.
     */
    private static final int BLUE = 0xFF1565C0;

    private EditText etKey, etColor;
    private TextView tvPrinters, tvLog, tvLic, tvLogoInfo;
    private LinearLayout printerBox;
    /**
     * Signature of the printer list: the first three fields of every entry, each entry ended by
     * '|'. refresh rebuilds the printer rows only when a new signature differs from this one, so
     * setting it to "" forces a rebuild on the next pass.
     */
    private String printerSig = "";
    private CheckBox cbFade;
    private SeekBar sbScale;
    private ImageView preview;
    /**
     * Null until the user picks an image or the built-in logo; updatePreview returns early and
     * buildZip throws while it is null.
     */
    private Bitmap logo;
    /**
     * Created during field initialisation on the UI thread, so everything posted to it runs there;
     * it carries both the polling loop and the results of worker threads.
     */
    private final Handler h = new Handler();

    private final Runnable refresher = new Runnable() {
        // Refreshes, then reposts itself 2000 ms later, so the loop never ends by itself; only
        // onDestroy removes it.
        public void run() { refresh(); h.postDelayed(this, 2000); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Extras are handled before buildUi, so the license views do not exist yet; the first
        // posted refresh shows the outcome of any activation. A screen recreated from saved state
        // (e.g. after rotation) has handled its intent already.
        if (b == null) handleExtras(getIntent());
        PrintBridgeService.start(this);
        buildUi();
        // Posted rather than called, so the first refresh runs after onCreate has finished and the
        // content view is set.
        h.post(refresher);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent; the UI already exists
        // here, so the license line is refreshed straight away.
        setIntent(intent);
        handleExtras(intent);
        refreshLicense();
    }

    /** Xử lý extra "license" (kích hoạt key) và "lan_bridge" (đổi chế độ in) gửi kèm Intent. */
    private void handleExtras(Intent it) {
        if (it == null) return;
        if (it.hasExtra("license")) {
            // The activation result text is both logged through the service and shown as a long
            // toast, whether the key was accepted or not.
            String msg = License.activate(this, it.getStringExtra("license"));
            PrintBridgeService.log("Kích hoạt: " + msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        if (it.hasExtra("lan_bridge")) {
            // commit writes synchronously, so the new mode is stored before the RESTART action
            // below is sent; the extra defaults to false, meaning direct USB mode, if it has no
            // boolean value.
            PrintBridgeService.prefs(this).edit()
                .putBoolean("lan_bridge", it.getBooleanExtra("lan_bridge", false)).commit();
            Intent st = new Intent(this, PrintBridgeService.class)
                .setAction(PrintBridgeService.ACTION_RESTART);
            // A failure to start the service is swallowed; the mode change stays saved either way.
            try { startService(st); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onDestroy() { h.removeCallbacks(refresher); super.onDestroy(); }

    // ---------------------------------------------------------------- UI ----

    private void buildUi() {
        // The whole screen is one vertical LinearLayout inside a ScrollView, built without an XML
        // layout; sections are added top to bottom in the order they are shown.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFFF5F7FA);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(24));
        sv.addView(root);

        TextView t = new TextView(this);
        t.setText("XCODE POS FIX");
        t.setTextSize(24);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(BLUE);
        t.setGravity(Gravity.CENTER);
        root.addView(t);
        text(root, "Giữ kết nối máy in USB cho FABi & phần mềm bán hàng • Đổi logo khởi động • vendor.example")
            .setGravity(Gravity.CENTER);

        title(root, "Bản quyền");
        tvLic = text(root, "");
        tvLic.setTypeface(Typeface.DEFAULT_BOLD);
        // Computed once; the copy and send buttons both capture this same final value.
        final String code = License.deviceCode(this);
        TextView tvCode = text(root, "Mã máy:  " + code);
        tvCode.setTextSize(20);
        tvCode.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvCode.setTextIsSelectable(true);
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.addView(smallButton("Sao chép mã máy", new View.OnClickListener() {
            public void onClick(View v) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Ma may", code));
                toast("Đã sao chép mã máy: " + code);
            }
        }));
        codeRow.addView(smallButton("Gửi mã máy (Zalo...)", new View.OnClickListener() {
            public void onClick(View v) {
                Intent s = new Intent(Intent.ACTION_SEND);
                s.setType("text/plain");
                s.putExtra(Intent.EXTRA_TEXT, "Xcode POS Fix - Mã máy: " + code);
                try { startActivity(Intent.createChooser(s, "Gửi mã máy")); }
                catch (Throwable e) { toast("Không mở được"); }
            }
        }));
        codeRow.addView(smallButton("Dán key", new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Paste does nothing when the clipboard is empty or its clip has no items; only
                // the first item is used, and coerceToText turns non-text clips into text.
                if (!cm.hasPrimaryClip()) return;
                if (cm.getPrimaryClip().getItemCount() <= 0) return;
                etKey.setText(cm.getPrimaryClip().getItemAt(0).coerceToText(MainActivity.this));
            }
        }));
        root.addView(codeRow);
        etKey = new EditText(this);
        etKey.setHint("Nhập key 8 ký tự, VD: AB12-CD34");
        etKey.setMinLines(1);
        etKey.setTextSize(22);
        // Capital letters and no suggestions keep the typed key close to the format in the hint;
        // the multi-line flag lets pasted text with line breaks be kept.
        etKey.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etKey.setTypeface(Typeface.MONOSPACE);
        root.addView(etKey);
        button(root, "KÍCH HOẠT", new View.OnClickListener() {
            public void onClick(View v) {
                // Whatever is in the field is passed to activation as is; after the dialog, the
                // status line is refreshed and a RESTART is sent to the service whether or not
                // activation succeeded.
                String msg = License.activate(MainActivity.this, etKey.getText().toString());
                new AlertDialog.Builder(MainActivity.this).setTitle("Kích hoạt bản quyền")
                    .setMessage(msg).setPositiveButton("OK", null).show();
                refreshLicense();
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_RESTART));
            }
        });
        button(root, "☁ TẢI KEY TỪ MÁY CHỦ (đại lý đã cấp)", new View.OnClickListener() {
            public void onClick(final View v) {
                // The button stays disabled until the result is back on the UI thread, so one
                // press cannot start two downloads at once.
                v.setEnabled(false);
                toast("Đang tải key từ máy chủ...");
                new Thread(new Runnable() {
                    public void run() {
                        String key = null, err = null;
                        // Runs on a plain thread because Android forbids network access on the
                        // main thread.
                        try { key = License.fetchCloudKey(MainActivity.this); }
                        catch (Throwable e) {
                            err = e.getMessage();
                            // Any exception keeps its own message, with the connection hint as a
                            // fallback when that message is null or empty; an IOException with a
                            // message gets the hint put in front of it.
                            if (err == null || err.length() == 0) {
                                err = "Không kết nối được máy chủ cấp key (kiểm tra Internet)";
                            } else if (e instanceof IOException) {
                                err = "Không kết nối được máy chủ cấp key (kiểm tra Internet): " + err;
                            }
                        }
                        // Final copies are needed so the UI-thread runnable can read the results.
                        final String fkey = key, ferr = err;
                        runOnUiThread(new Runnable() { public void run() {
                            v.setEnabled(true);
                            String msg;
                            // A downloaded key is shown in the field and then goes through the
                            // same activate, refresh and restart steps as a key typed by hand.
                            if (fkey != null) {
                                etKey.setText(fkey);
                                msg = License.activate(MainActivity.this, fkey);
                                refreshLicense();
                                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                                    .setAction(PrintBridgeService.ACTION_RESTART));
                            } else {
                                msg = ferr + "\n\nGửi Mã máy cho đại lý / vendor.example để được cấp key, rồi bấm lại nút này.";
                            }
                            // A closed screen has no window left to show the dialog on.
                            if (isDestroyed()) return;
                            new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Tải key từ máy chủ").setMessage(msg)
                                .setPositiveButton("OK", null).show();
                        }});
                    }
                }).start();
            }
        });
        text(root, "Cách kích hoạt: gửi Mã máy cho đại lý. Đại lý cấp xong, bấm \"☁ TẢI KEY TỪ MÁY CHỦ\" "
            + "(cần Internet) là tự kích hoạt; hoặc nhập key 8 ký tự rồi bấm KÍCH HOẠT.");

// ---- Máy in USB cho FABi ----
        final SharedPreferences prefs = PrintBridgeService.prefs(this);
        // Printer section: the header line, the per-printer rows in printerBox and the help text
        // are all filled in later by refresh.
        title(root, "1. Máy in USB cho FABi");
        tvPrinters = text(root, "Đang quét...");
        tvPrinters.setTypeface(Typeface.MONOSPACE);
        printerBox = new LinearLayout(this);
        printerBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(printerBox);
        // Printer number n is reached in the point-of-sale app as LAN printer 127.0.0.n on port
        // 9100, the same mapping printerRow shows on each row.
        text(root, "Máy in vẫn cắm USB. Trong FABi chọn máy in kiểu LAN, cổng 9100:\n"
            + "   • Máy in số 1 → IP 127.0.0.1\n"
            + "   • Máy in số 2 → IP 127.0.0.2\n"
            + "   • Máy in số 3 → IP 127.0.0.3 ...\n"
            + "Máy bill và máy tem cùng hãng: bấm \"In thử bill\" / \"In thử tem\" ở từng máy để biết "
            + "máy nào, rồi dùng \"Đổi số máy\" cho đúng với IP đã khai trong FABi. "
            + "Số máy được giữ cố định theo lỗ USB đang cắm.");
        button(root, "In thử TẤT CẢ máy in (mỗi tờ ghi IP để khai báo FABi)", new View.OnClickListener() {
            public void onClick(View v) {
                // Test prints only make sense in bridge mode, so the button refuses and explains
                // when the legacy direct-USB mode is on.
                if (!PrintBridgeService.lanMode(MainActivity.this)) {
                    toast("Đang ở chế độ USB trực tiếp - bỏ chọn ô chế độ cũ bên dưới");
                    return;
                }
                // Sends port -1, where the per-printer buttons send a real port number.
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_TEST_PRINT).putExtra("port", -1));
            }
        });
        button(root, "Cấp quyền USB & sửa lỗi ngay", new View.OnClickListener() {
            public void onClick(View v) {
                // Two separate intents are sent to the service: the USB fix first, then a restart.
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_FIX));
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_RESTART));
                toast("Đang xử lý... Nếu máy hỏi \"Cho phép gỡ lỗi?\" hãy tích \"Luôn cho phép\" rồi OK");
            }
        });
        button(root, "Mở FABi", new View.OnClickListener() {
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and the toast covers both cases.
                Intent i = getPackageManager().getLaunchIntentForPackage("com.ipos.fabi");
                if (i != null) startActivity(i);
                else toast("Chưa cài FABi (com.ipos.fabi)");
            }
        });

// ---- Cấu hình lần đầu ----
        title(root, "2. Thiết lập lần đầu (1 lần)");
        text(root, "• Cài đặt → Hệ thống → Tuỳ chọn nhà phát triển → bật \"Gỡ lỗi qua Wi-Fi\" "
            + "(để app tự cấp quyền USB, tắt USB tự ngủ, cài logo).\n"
            + "• Máy hỏi \"Cho phép gỡ lỗi?\" → tích \"Luôn cho phép\" → OK.\n"
            + "• Nếu máy hỏi \"Mở Xcode POS Fix khi kết nối thiết bị USB này?\" → tích \"Luôn dùng\" → OK.\n"
            + "• Bấm \"Tắt tối ưu pin\" → Cho phép.\n"
            + "Sau đó mỗi lần bật máy app tự chạy, không cần thao tác.");
        button(root, "Mở Tuỳ chọn nhà phát triển", new View.OnClickListener() {
            public void onClick(View v) {
                // Some devices have no developer settings screen, so the general settings screen
                // is opened instead.
                try { startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); }
                catch (Throwable e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            }
        });
        button(root, "Tắt tối ưu pin cho app (khuyên dùng)", new View.OnClickListener() {
            public void onClick(View v) { askBattery(); }
        });
        final CheckBox cbBridge = new CheckBox(this);
        cbBridge.setText("Chế độ cũ: FABi in USB trực tiếp (app chỉ cấp quyền USB, không khuyên dùng "
            + "với máy in chậm)");
        // The checkbox is the inverse of lanMode: checked means the legacy direct-USB mode. It is
        // set before the listener is attached, so the initial state does not trigger a restart.
        cbBridge.setChecked(!PrintBridgeService.lanMode(this));
        cbBridge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Stores the inverse under the same "lan_bridge" key that handleExtras writes,
                // then restarts the service so the new mode takes effect.
                prefs.edit().putBoolean("lan_bridge", !checked).apply();
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_RESTART));
            }
        });
        root.addView(cbBridge);

        // ---- Logo khởi động ----
        title(root, "3. Đổi logo khởi động Android");
        // naturalSize returns {width, height}; the same pair sizes the full frame in makeFrame and
        // the quarter-size preview.
        int[] sz = BootLogo.naturalSize(this);
        tvLogoInfo = text(root, "Màn hình: " + sz[0] + "x" + sz[1]
            + "  •  Logo thay cho chữ ANDROID khi khởi động");

        button(root, "Dùng logo Xcode có sẵn (nền trắng)", new View.OnClickListener() {
            public void onClick(View v) {
                // The built-in logo is paired with a white background, so the colour field is set
                // before the preview is drawn.
                logo = BitmapFactory.decodeResource(getResources(), R.drawable.xcode_logo);
                etColor.setText("#FFFFFF");
                updatePreview();
            }
        });
        button(root, "Chọn ảnh logo khác (PNG/JPG)", new View.OnClickListener() {
            public void onClick(View v) {
                // GET_CONTENT with the openable category asks for content that can be opened as a
                // stream, which onActivityResult needs for its two decode passes.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(Intent.createChooser(i, "Chọn logo"), REQ_PICK); }
                catch (Throwable e) { toast("Không mở được trình chọn ảnh"); }
            }
        });

        text(root, "Màu nền (mã HEX, ví dụ #000000 đen, #FFFFFF trắng):");
        etColor = new EditText(this);
        // Restores the last colour bgColor saved successfully, or black the first time.
        etColor.setText(prefs.getString("bg_color", "#000000"));
        etColor.setSingleLine(true);
        root.addView(etColor);

        final TextView tvScale = text(root, "Kích thước logo: 60% màn hình");
        sbScale = new SeekBar(this);
        // The range 0..80 maps to 20..100 % by adding 20 everywhere it is read, so a progress of
        // 40 matches the 60 % in the initial label.
        sbScale.setMax(80);
        sbScale.setProgress(40);
        sbScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Fires for every step while dragging, so the preview is rebuilt continuously
                // while the slider moves.
                tvScale.setText("Kích thước logo: " + (p + 20) + "% màn hình");
                updatePreview();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sbScale);

        cbFade = new CheckBox(this);
        cbFade.setText("Hiệu ứng logo hiện dần");
        cbFade.setChecked(true);
        root.addView(cbFade);

        // Fixed 180 dp box with FIT_CENTER, so the quarter-size frame keeps the screen's aspect
        // ratio inside it.
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(180));
        lp.topMargin = dp(6);
        preview.setLayoutParams(lp);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(0xFFDDDDDD);
        root.addView(preview);
        button(root, "Xem trước", new View.OnClickListener() {
            public void onClick(View v) { updatePreview(); }
        });

        button(root, "CÀI LOGO KHỞI ĐỘNG", new View.OnClickListener() {
            public void onClick(View v) { installLogo(); }
        });
        button(root, "Xuất file bootanimation.zip (để cài bằng máy tính)", new View.OnClickListener() {
            public void onClick(View v) { exportLogo(); }
        });
        button(root, "Khôi phục logo gốc", new View.OnClickListener() {
            public void onClick(View v) { restoreLogo(); }
        });

        // ---- Nhật ký ----
        title(root, "Nhật ký");
        tvLog = text(root, "");
        tvLog.setTypeface(Typeface.MONOSPACE);
        tvLog.setTextSize(11);

        // Content is set only after the whole tree exists, so every field used by refresh is set
        // before the first posted refresh runs.
        setContentView(sv);
    }

    // ---------------------------------------------------------------- sự kiện ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Uri u = data.getData();
            // đọc kích thước trước để tránh OOM với ảnh lớn
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(u);
            try { BitmapFactory.decodeStream(is, null, bounds); } finally { is.close(); }
            int scale = 1;
            while (bounds.outWidth / scale > 2048 || bounds.outHeight / scale > 2048) scale *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            is = getContentResolver().openInputStream(u);
            try { logo = BitmapFactory.decodeStream(is, null, o); } finally { is.close(); }
            // A failed decode leaves logo null; updatePreview then returns early and the old
            // preview image stays on screen.
            if (logo == null) toast("Không đọc được ảnh");
            updatePreview();
        } catch (Throwable t) {
            toast("Lỗi đọc ảnh: " + t.getMessage());
        }
    }

    private int bgColor() {
        // Adds a missing '#' so "FFFFFF" and "#FFFFFF" both parse.
        String s = etColor.getText().toString().trim();
        if (!s.startsWith("#")) s = "#" + s;
        try {
            int c = Color.parseColor(s);
            // The colour is saved only when it parses, so the field shows the last good value on
            // the next start.
            PrintBridgeService.prefs(this).edit().putString("bg_color", s).apply();
            return c;
        } catch (Throwable t) {
            toast("Mã màu sai, dùng màu đen");
            // Any unparseable text falls back to opaque black after a toast.
            return 0xFF000000;
        }
    }

    private Bitmap makeFrame() {
        int[] sz = BootLogo.naturalSize(this);
        // Slider progress plus 20 gives the logo size as a percentage of the screen, from 20 to
        // 100.
        int pct = sbScale.getProgress() + 20;
        return BootLogo.buildFrame(logo, sz[0], sz[1], bgColor(), pct);
    }

    private File buildZip() throws Exception {
        // Callers show this message as a toast when no logo has been chosen yet.
        if (logo == null) throw new Exception("Bạn chưa chọn ảnh logo");
        // Always the same path in internal storage, so each build overwrites the previous zip.
        File zip = new File(getFilesDir(), "bootanimation.zip");
        Bitmap frame = makeFrame();
        BootLogo.writeZip(zip, frame, cbFade.isChecked());
        // The full-size frame is released right after it is written, since only the zip is needed
        // from here on.
        frame.recycle();
        // Readable by every user, not just the app, so a process outside the app can read the
        // file.
        zip.setReadable(true, false);
        return zip;
    }

    private void updatePreview() {
        if (logo == null) return;
        int[] sz = BootLogo.naturalSize(this);
        // Renders at a quarter of the screen size, never below 1 px; for example, 1920x1080 gives
        // a 480x270 preview.
        Bitmap f = BootLogo.buildFrame(logo, Math.max(1, sz[0] / 4), Math.max(1, sz[1] / 4),
            bgColor(), sbScale.getProgress() + 20);
        preview.setImageBitmap(f);
    }

    private void installLogo() {
        // Installing needs an active license; exporting and restoring do not check it.
        if (!License.allowed(this)) {
            toast("Chưa kích hoạt bản quyền - nhập key ở mục Bản quyền");
            return;
        }
        final File zip;
        // The zip is built on the UI thread before the worker starts; any failure, including a
        // missing logo, ends in a toast.
        try { zip = buildZip(); } catch (Throwable e) { toast(e.getMessage()); return; }
        // Lets other users traverse the files directory so they can reach the world-readable zip
        // inside it.
        getFilesDir().setExecutable(true, false);
        toast("Đang cài logo... Nếu máy hỏi \"Cho phép gỡ lỗi?\" hãy tích \"Luôn cho phép\" rồi OK");
        new Thread(new Runnable() {
            public void run() {
                // The install runs on a worker thread, and its log lines go to the service log,
                // which the polling loop shows in the log view.
                final int r = SystemTasks.installLogo(MainActivity.this, zip.getAbsolutePath(),
                    new SystemTasks.Log() {
                        public void log(String m) { PrintBridgeService.log(m); }
                    });
                h.post(new Runnable() {
                    public void run() {
                        if (isDestroyed()) return;
                        String title, msg;
                        // Result 0 means installed, 1 means reboot once and press install again,
                        // and any other value is treated as failure.
                        if (r == SystemTasks.LOGO_OK) {
                            title = "Đã cài logo khởi động";
                            msg = "Khởi động lại máy POS để xem logo mới.";
                        } else if (r == SystemTasks.LOGO_NEED_REBOOT) {
                            title = "Cần khởi động lại 1 lần";
                            msg = "Hệ thống vừa mở khoá ghi. Khởi động lại máy, sau đó mở app và bấm \"CÀI LOGO KHỞI ĐỘNG\" lần nữa.";
                        } else {
                            title = "Chưa cài được";
                            msg = "Kiểm tra đã bật \"Gỡ lỗi qua Wi-Fi\" và đã bấm \"Cho phép gỡ lỗi\". Xem nhật ký bên dưới.";
                        }
                        new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(msg)
                            .setPositiveButton(r == SystemTasks.LOGO_FAIL ? "OK" : "Khởi động lại ngay", r == SystemTasks.LOGO_FAIL ? null : new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    new Thread(new Runnable() {
                                        public void run() { SystemTasks.reboot(MainActivity.this); }
                                    }).start();
                                }
                            })
                            .setNegativeButton(r == SystemTasks.LOGO_FAIL ? null : "Để sau", null).show();
                    }
                });
            }
        }).start();
    }

    private void exportLogo() {
        try {
            File zip = buildZip();
            // getExternalFilesDir returns null when shared storage is not available, which is
            // turned into an error toast.
            File ext = getExternalFilesDir(null);
            if (ext == null) throw new Exception("Không có bộ nhớ ngoài");
            File out = new File(ext, "bootanimation.zip");
            BootLogo.copy(zip, out);
            // The copy sits in the app's external files directory, and the dialog gives its full
            // path for installing from a computer.
            new AlertDialog.Builder(this).setTitle("Đã xuất file")
                .setMessage("Máy này không cho app tự ghi vào hệ thống (không có root), "
                    + "cần cài logo bằng máy tính 1 lần:\n\n"
                    + "1. Cắm cáp USB từ máy POS sang máy tính, bật Gỡ lỗi USB.\n"
                    + "2. Chạy CaiDat_XcodePosFix.bat → chọn mục 3 \"Cài logo đã tạo trong app\".\n"
                    + "3. Khởi động lại máy POS.\n\n"
                    + "File: " + out.getAbsolutePath())
                .setPositiveButton("OK", null).show();
        } catch (Throwable t) {
            toast("Lỗi: " + t.getMessage());
        }
    }

    private void restoreLogo() {
        // The restore result is a plain success flag, shown in a dialog posted back to the UI
        // thread.
        new Thread(new Runnable() {
            public void run() {
                final boolean ok = SystemTasks.restoreLogo(MainActivity.this,
                    new SystemTasks.Log() {
                        public void log(String m) { PrintBridgeService.log(m); }
                    });
                h.post(new Runnable() {
                    public void run() {
                        if (isDestroyed()) return;
                        new AlertDialog.Builder(MainActivity.this).setTitle("Khôi phục logo gốc")
                            .setMessage(ok ? "Xong. Khởi động lại máy để kiểm tra."
                                : "Không thực hiện được, xem nhật ký.")
                            .setPositiveButton("OK", null).show();
                    }
                });
            }
        }).start();
    }

    private void askBattery() {
        try {
            // The exemption API exists from API 23 on; older versions only get a toast.
            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    toast("Đã tắt tối ưu pin cho app");
                    return;
                }
                // The package URI opens the system dialog for this app only.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } else {
                toast("Android này không cần bước này");
            }
        } catch (Throwable t) {
            // If the direct request throws, the general battery optimisation list is opened
            // instead.
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable t2) { toast("Không mở được cài đặt pin"); }
        }
    }

    private void refreshLicense() {
        // Returns early while tvLic is still unset, which is the case before buildUi has run.
        if (tvLic == null) return;
        boolean ok = License.allowed(this);
        tvLic.setText("Trạng thái: " + License.status(this));
        // Green when the license allows use, red otherwise.
        tvLic.setTextColor(ok ? 0xFF2E7D32 : 0xFFC62828);
    }

    private void refresh() {
        refreshLicense();
        // A null static instance is treated as the service not running.
        PrintBridgeService s = PrintBridgeService.instance;
        if (s == null) {
            tvPrinters.setText("Dịch vụ chưa chạy...");
        } else if (PrintBridgeService.lanMode(this)) {
            // Chế độ LAN: mỗi máy in một dòng, chỉ dựng lại khi danh sách thay đổi.
            List<String[]> entries = s.entries();
            StringBuilder sig = new StringBuilder();
            // Builds a signature from each entry's first three fields. The header text is updated
            // on every tick, but the rows are rebuilt only when the signature changes, so their
            // buttons are not recreated every two seconds.
            for (String[] en : entries) sig.append(en[0]).append(en[1]).append(en[2]).append('|');
            tvPrinters.setText(entries.isEmpty()
                ? "Chưa thấy máy in USB nào. Kiểm tra cáp / bật máy in."
                : "Máy in đang cắm (" + entries.size() + "):");
            if (!sig.toString().equals(printerSig)) {
                printerSig = sig.toString();
                printerBox.removeAllViews();
                for (String[] en : entries) printerBox.addView(printerRow(en, entries.size()));
            }
        } else {
            // Chế độ USB trực tiếp cũ: chỉ liệt kê, không chỉnh số.
            List<String> d = s.describeAll();
            // In direct mode the list is plain text; clearing the signature makes a later switch
            // back to bridge mode rebuild the rows.
            printerBox.removeAllViews();
            printerSig = "";
            if (d.isEmpty()) {
                tvPrinters.setText("Chưa thấy máy in USB nào. Kiểm tra cáp / bật máy in.");
            } else {
                StringBuilder st = new StringBuilder();
                for (String x : d) st.append("• ").append(x).append('\n');
                tvPrinters.setText(st.toString().trim());
            }
        }
        // The log text is reloaded on every tick.
        tvLog.setText(PrintBridgeService.getLog());
    }

    /** Một máy in kiểu LAN, có nút In thử bill/tem và Đổi số máy để gán lại số. */
    private View printerRow(final String[] en, final int total) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setStroke(dp(1), 0xFFB0BEC5);
        bg.setCornerRadius(dp(8));
        row.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        row.setLayoutParams(lp);

        // en[2] holds the printer number as decimal text, en[1] the status line shown below the
        // heading, and en[0] the key passed to setNumber.
        final int num = Integer.parseInt(en[2]);
        TextView head = new TextView(this);
        head.setText("MÁY SỐ " + num + "   →   FABi: LAN  127.0.0." + num + " : 9100");
        head.setTextSize(16);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextColor(BLUE);
        row.addView(head);
        TextView detail = new TextView(this);
        detail.setText(en[1]);
        detail.setTextColor(0xFF333333);
        row.addView(detail);

        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.addView(smallButton("In thử bill", new View.OnClickListener() {
            public void onClick(View v) {
                // Printer number n is tested on port 9100 + n - 1, so printer 1 uses 9100 and
                // printer 3 uses 9102.
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_TEST_PRINT).putExtra("port", PrintBridgeService.BASE_PORT + num - 1));
            }
        }));
        r.addView(smallButton("In thử tem", new View.OnClickListener() {
            public void onClick(View v) {
                startService(new Intent(MainActivity.this, PrintBridgeService.class)
                    .setAction(PrintBridgeService.ACTION_TEST_PRINT).putExtra("port", PrintBridgeService.BASE_PORT + num - 1)
                    .putExtra("label", true));
            }
        }));
        r.addView(smallButton("Đổi số máy", new View.OnClickListener() {
            public void onClick(View v) {
                // Offers at least three choices, even with one printer plugged in; with five
                // printers it offers five.
                int opts = Math.max(total, 3);
                String[] items = new String[opts];
                for (int i = 0; i < opts; i++) items[i] = "Máy số " + (i + 1) + "  (FABi 127.0.0." + (i + 1) + ")";
                new AlertDialog.Builder(MainActivity.this).setTitle("Gán máy này thành")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            PrintBridgeService svc = PrintBridgeService.instance;
                            // Choices are zero-based, so choice 0 becomes printer 1.
                            if (svc != null) svc.setNumber(en[0], which + 1);
                            // Clearing the signature forces the rows to be rebuilt at once with
                            // the new numbers.
                            printerSig = "";
                            refresh();
                            toast("Đã đổi. Máy này giờ là máy số " + (which + 1)
                                + " (127.0.0." + (which + 1) + ")");
                        }
                    }).show();
            }
        }));
        row.addView(r);
        return row;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /** Địa chỉ IPv4 đầu tiên không phải loopback. */
    private static String localIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Throwable ignored) {}
        return "(chưa có mạng)";
    }

    // ---------------------------------------------------------------- helpers ----

    private Button smallButton(String text, View.OnClickListener c) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(13);
        b.setTextColor(0xFFFFFFFF);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF455A64);
        bg.setCornerRadius(dp(6));
        b.setBackground(bg);
        // Zero width with weight 1 gives every small button in a row the same share of the width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
        lp.setMargins(dp(3), dp(6), dp(3), 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(c);
        return b;
    }

    private Button button(LinearLayout p, String text, View.OnClickListener c) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BLUE);
        bg.setCornerRadius(dp(8));
        b.setBackground(bg);
        // Full width and 48 dp tall, added to the given parent straight away and also returned.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        lp.topMargin = dp(6);
        b.setLayoutParams(lp);
        b.setOnClickListener(c);
        p.addView(b);
        return b;
    }

    private TextView text(LinearLayout p, String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(14);
        tv.setTextColor(0xFF333333);
        tv.setPadding(0, dp(2), 0, dp(2));
        // Adds the text view to the parent as well as returning it, so callers can style it
        // further.
        p.addView(tv);
        return tv;
    }

    private TextView title(LinearLayout p, String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(18);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(BLUE);
        tv.setPadding(0, dp(18), 0, dp(6));
        p.addView(tv);
        return tv;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; for example, 16 dp at density 1.5 gives 24 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
