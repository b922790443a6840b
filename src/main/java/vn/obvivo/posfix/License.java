/*
 * Licence of this device. The device code is a short hash of the Android id; a key is 8 letters or
 * digits that the vendor issues for one device code. A valid key is kept in the "posfix"
 * preferences and checked again on every allowed() call. fetchCloudKey asks the vendor's licence
 * server, whose address is the "license_server" preference, for the key of this device code.
 */
package vn.obvivo.posfix;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/** Bản quyền theo mã máy: key 8 ký tự do đại lý cấp cho đúng một mã máy. */
public class License {
    public static final String DEFAULT_SERVER = "https://vendor.example";
    private static final String KEY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Mã máy dạng XXXX-XXXX, không đổi giữa các lần gọi. */
    public static String deviceCode(Context ctx) {
        String id = null;
        try { id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Throwable ignored) {}
        if (id == null || id.length() == 0) {
            // không có Android id -> một id ngẫu nhiên lưu lại một lần
            SharedPreferences p = PrintBridgeService.prefs(ctx);
            id = p.getString("device_id", null);
            if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString("device_id", id).commit(); }
        }
        String h = hex(sha256("posfix-device:" + id)).toUpperCase(Locale.US);
        return h.substring(0, 4) + "-" + h.substring(4, 8);
    }

    public static String status(Context ctx) {
        return allowed(ctx) ? "Đã kích hoạt" : "Chưa kích hoạt";
    }

    public static boolean allowed(Context ctx) {
        String key = PrintBridgeService.prefs(ctx).getString("license_key", null);
        return key != null && expected(deviceCode(ctx)).equals(key);
    }

    /** Kiểm tra key, lưu nếu đúng; trả về câu thông báo cho người dùng. */
    public static String activate(Context ctx, String key) {
        String k = key == null ? "" : key.replaceAll("[\\s-]", "").toUpperCase(Locale.US);
        if (k.length() == 0) return "Chưa nhập key";
        if (!k.matches("[A-Z0-9]{8}")) return "Key không hợp lệ: cần 8 ký tự chữ/số, VD: AB12-CD34";
        if (!expected(deviceCode(ctx)).equals(k)) return "Key không đúng với mã máy này";
        PrintBridgeService.prefs(ctx).edit().putString("license_key", k).commit();
        return "Đã kích hoạt bản quyền";
    }

    /** Hỏi máy chủ cấp key theo mã máy; trả về key hoặc ném IOException khi máy chủ từ chối. */
    public static String fetchCloudKey(Context ctx) throws IOException {
        String server = PrintBridgeService.prefs(ctx).getString("license_server", DEFAULT_SERVER);
        URL url = new URL(server + "/key?code=" + URLEncoder.encode(deviceCode(ctx), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            int code = c.getResponseCode();
            String body = read(code < 400 ? c.getInputStream() : c.getErrorStream()).trim();
            if (code != 200) throw new IOException(body.length() > 0 ? body : "HTTP " + code);
            return body;
        } finally { c.disconnect(); }
    }

    private static String expected(String deviceCode) {
        byte[] d = sha256("posfix-key:" + deviceCode);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(KEY_ALPHABET.charAt((d[i] & 0xff) % KEY_ALPHABET.length()));
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    private static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
