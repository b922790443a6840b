package vn.obvivo.posfix;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Client ADB (CNXN + xác thực RSA qua TCP).
 */
public class AdbClient {
    private static final int A_CNXN = 0x4e584e43;
    private static final int A_OPEN = 0x4e45504f;
    private static final int A_OKAY = 0x59414b4f;
    private static final int A_CLSE = 0x45534c43;
    private static final int A_WRTE = 0x45545257;
    private static final int A_AUTH = 0x48545541;
    private static final int VERSION = 0x01000001;

    // PKCS#1 DigestInfo prefix cho SHA-1
    private static final byte[] SHA1_PREFIX = new byte[] {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00,
            0x04, 0x14
    };

    private Socket sock;
    private InputStream in;
    private OutputStream out;
    private int nextLocalId = 1;
    /** Banner trả về khi CNXN. */
    public String banner = "";

    private static class Msg {
        int cmd, arg0, arg1;
        byte[] data;
    }

    private static byte[] androidPubKey(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        int words = 64;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = r32.subtract(n.mod(r32).modInverse(r32));
        BigInteger rr = BigInteger.ONE.shiftLeft(2 * words * 32).mod(n);   // R^2 mod n, R = 2^2048
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        writeLE(bb, words);
        writeLE(bb, n0inv.intValue());
        for (int i = 0; i < words; i++) writeLE(bb, n.shiftRight(i * 32).mod(r32).intValue());
        for (int i = 0; i < words; i++) writeLE(bb, rr.shiftRight(i * 32).mod(r32).intValue());
        writeLE(bb, key.getPublicExponent().intValue());
        String b64 = android.util.Base64.encodeToString(bb.toByteArray(), android.util.Base64.NO_WRAP);
        String full = b64 + " xcode@posfix\u0000";
        try {
            return full.getBytes("US-ASCII");
        } catch (Exception e) {
            return full.getBytes();
        }
    }

    public static AdbClient connect(Context ctx, String host, int port, int readTimeoutMs) throws Exception {
        AdbClient c = new AdbClient();
        c.sock = new Socket();
        c.sock.connect(new java.net.InetSocketAddress(host, port), 3000);
        c.sock.setSoTimeout(5000);
        c.in = c.sock.getInputStream();
        c.out = c.sock.getOutputStream();
        KeyPair kp = loadOrCreateKey(ctx);
        c.send(A_CNXN, VERSION, 256 * 1024, "host::\u0000".getBytes("US-ASCII"));
        boolean sigSent = false, pubSent = false;
        while (true) {
            Msg m;
            try {
                m = c.read();
            } catch (SocketTimeoutException e) {
                c.close();
                throw new Exception(pubSent ? "Chưa bấm \"Cho phép gỡ lỗi\" trên màn hình máy POS" : "adbd không trả lời");
            }
            if (m.cmd == A_CNXN) {
                c.banner = new String(m.data, "UTF-8");
                c.sock.setSoTimeout(0);
                return c;
            }
            if (m.cmd == A_AUTH && m.arg0 == 1) {
                if (!sigSent) {
                    c.send(A_AUTH, 2, 0, sign((RSAPrivateKey) kp.getPrivate(), m.data));
                    sigSent = true;
                } else if (!pubSent) {
                    c.send(A_AUTH, 3, 0, androidPubKey((RSAPublicKey) kp.getPublic()));
                    pubSent = true;
                    c.sock.setSoTimeout(readTimeoutMs);
                } else {
                    c.close();
                    throw new Exception("Máy POS từ chối kết nối gỡ lỗi");
                }
            }
        }
    }

    /** Khóa RSA lưu trong thư mục files của app; tạo mới (2048 bit) nếu chưa có. */
    private static KeyPair loadOrCreateKey(Context ctx) throws Exception {
        File priv = new File(ctx.getFilesDir(), "adbkey");
        File pub = new File(ctx.getFilesDir(), "adbkey.pub");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (priv.exists() && pub.exists()) {
            return new KeyPair(kf.generatePublic(new X509EncodedKeySpec(readAll(pub))),
                    kf.generatePrivate(new PKCS8EncodedKeySpec(readAll(priv))));
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        writeAll(priv, kp.getPrivate().getEncoded());
        writeAll(pub, kp.getPublic().getEncoded());
        return kp;
    }

    /** Đọc một gói ADB: header 24 byte little-endian + payload. */
    private Msg read() throws IOException {
        byte[] h = new byte[24];
        readFully(h);
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            int o = i * 4;
            v[i] = (h[o] & 0xff) | (h[o + 1] & 0xff) << 8 | (h[o + 2] & 0xff) << 16 | (h[o + 3] & 0xff) << 24;
        }
        Msg m = new Msg();
        m.cmd = v[0];
        m.arg0 = v[1];
        m.arg1 = v[2];
        m.data = new byte[v[3]];
        if (v[3] > 0) readFully(m.data);
        return m;
    }

    private static byte[] readAll(File f) throws IOException {
        FileInputStream fi = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try { while ((n = fi.read(buf)) > 0) bo.write(buf, 0, n); } finally { fi.close(); }
        return bo.toByteArray();
    }

    private void readFully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new IOException("Mất kết nối ADB");
            off += n;
        }
    }

    /** Gửi một gói ADB: header (cmd, arg0, arg1, độ dài, checksum, ~cmd) + payload. */
    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
        if (data == null) data = new byte[0];
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        byte[] h = new byte[24];
        int[] v = {cmd, arg0, arg1, data.length, sum, ~cmd};
        for (int i = 0; i < 6; i++) {
            int o = i * 4;
            int x = v[i];
            h[o] = (byte) x;
            h[o + 1] = (byte) (x >> 8);
            h[o + 2] = (byte) (x >> 16);
            h[o + 3] = (byte) (x >> 24);
        }
        synchronized (this) {
            out.write(h);
            if (data.length > 0) out.write(data);
            out.flush();
        }
    }

    /** Ký thô PKCS#1 v1.5: token xác thực của adbd được dùng trực tiếp như digest SHA-1. */
    private static byte[] sign(RSAPrivateKey key, byte[] token) {
        int k = (key.getModulus().bitLength() + 7) / 8;
        byte[] em = new byte[k];
        em[0] = 0;
        em[1] = 1;
        int ps = k - 3 - (SHA1_PREFIX.length + token.length);
        for (int i = 0; i < ps; i++) em[i + 2] = (byte) 0xff;
        em[ps + 2] = 0;
        System.arraycopy(SHA1_PREFIX, 0, em, ps + 3, SHA1_PREFIX.length);
        System.arraycopy(token, 0, em, ps + 3 + SHA1_PREFIX.length, token.length);
        byte[] s = new BigInteger(1, em).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        if (s.length == k) return s;
        byte[] r = new byte[k];
        if (s.length > k) {
            System.arraycopy(s, s.length - k, r, 0, k);
        } else {
            System.arraycopy(s, 0, r, k - s.length, s.length);
        }
        return r;
    }

    private static void writeAll(File f, byte[] data) throws IOException {
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(data);
        fo.close();
    }

    private static void writeLE(ByteArrayOutputStream bo, int v) {
        bo.write(v & 0xff);
        bo.write(v >> 8 & 0xff);
        bo.write(v >> 16 & 0xff);
        bo.write(v >> 24 & 0xff);
    }

    public void close() {
        try {
            sock.close();
        } catch (Exception e) {}
    }

    /** Mở một stream ADB (vd "shell:..."), gom toàn bộ output đến khi đóng hoặc hết thời gian. */
    public String exec(String service, long timeoutMs) throws Exception {
        int localId = nextLocalId++;
        send(A_OPEN, localId, 0, (service + "\u0000").getBytes("UTF-8"));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + timeoutMs;
        sock.setSoTimeout(1000);
        try {
            int remoteId = 0;
            while (System.currentTimeMillis() < deadline) {
                Msg m;
                try {
                    m = read();
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    break;
                }
                if (m.arg1 != localId) continue;
                if (m.cmd == A_OKAY) {
                    remoteId = m.arg0;
                    continue;
                }
                if (m.cmd == A_WRTE) {
                    remoteId = m.arg0;
                    bo.write(m.data);
                    send(A_OKAY, localId, remoteId, null);
                    continue;
                }
                if (m.cmd == A_CLSE) {
                    try {
                        send(A_CLSE, localId, remoteId, null);
                    } catch (IOException e) {}
                    break;
                }
            }
        } finally {
            try {
                sock.setSoTimeout(0);
            } catch (Exception e) {}
        }
        return bo.toString("UTF-8");
    }

    public boolean isRoot() {
        return false;
    }

    public String shell(String cmd, long timeoutMs) throws Exception {
        return exec("shell:" + cmd, timeoutMs);
    }
}
