/*
 * Stand-in for the POS's own adbd (a device: not rebuilt), on 127.0.0.1:5555 only. It speaks the
 * ADB transport that AdbClient speaks: CNXN; AUTH with a random token, checked against the public
 * keys it has accepted (in Montgomery form, with each key's own n0inv and rr, as older adbd does),
 * and a new public key accepted as the owner tapping "allow"; OPEN, OKAY,
 * WRTE and CLSE streams. Services: shell:<command>, root:, unroot:, remount:, reboot:.
 *
 * The device's "/" is a scratch folder made fresh at start (root()), holding a small sysfs (usbcore
 * autosuspend, one USB device 1-1 at bus 1 device 2), /system/media/bootanimation.zip as stock logo,
 * /system/etc/init, /data/local/tmp and /dev/bus/usb/001/002. Shell commands, and the script a
 * "sh <file>" names, run with sh after every device path (/system, /product, /oem, /vendor, /data,
 * /sys, /dev/bus/usb) is rewritten into that folder, also inside text they write (the folder sits
 * in java.io.tmpdir, whose path must hold no '_', as the logo scripts turn '/' into '_' and back
 * for backup names); "mount" and "id" are the device's own small commands in its PATH, so nothing
 * of this machine is mounted, and "id -u" gives 2000 (shell) until root: and 0 after it.
 * "CLASSPATH=<apk> app_process <dir> <class> args" runs that main class in this process, where the
 * app's classes and the "usb" service are, with its output sent back. reboot: is only counted.
 */
package vn.obvivo.posfix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdbDevice {
    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43,
            WRTE = 0x45545257, AUTH = 0x48545541;
    private static final byte[] SHA1_PREFIX = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14 };
    private static final Pattern DEVICE_PATH =
            Pattern.compile("(?<![\\w./-])/(system|product|oem|vendor|data|sys|dev/bus/usb)(?=[/\\s'\";)]|$)");
    private static final Pattern APP_PROCESS =
            Pattern.compile("CLASSPATH=\\S+ app_process \\S+ (\\S+)\\s*(.*)");
    private static final Pattern SH_FILE = Pattern.compile("sh (/\\S+)(.*)");

    private final File root = Files.createTempDirectory("posfixdevice").toFile();
    private final ServerSocket server = new ServerSocket();
    private record Key(int words, long n0inv, BigInteger n, BigInteger rr, int e) {}
    private final List<Key> keys = new ArrayList<>();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private final ClassLoader apps = AdbDevice.class.getClassLoader();
    private final AtomicInteger streams = new AtomicInteger();
    private volatile boolean asRoot;
    /** False makes root: answer as a production build does. */
    public volatile boolean rootAllowed = true;
    /** How many times the owner was asked to allow a new key (adbd's "Allow USB debugging?"). */
    public final AtomicInteger allowPrompts = new AtomicInteger();
    /** How many times reboot: was asked. */
    public final AtomicInteger reboots = new AtomicInteger();

    public AdbDevice() throws IOException {
        put("sys/module/usbcore/parameters/autosuspend", "2\n");
        put("sys/bus/usb/devices/1-1/busnum", "1\n");
        put("sys/bus/usb/devices/1-1/devnum", "2\n");
        put("sys/bus/usb/devices/1-1/power/control", "auto\n");
        put("sys/bus/usb/devices/1-1/power/autosuspend_delay_ms", "2000\n");
        put("dev/bus/usb/001/002", "");
        put("data/local/tmp/.keep", "");
        put("system/etc/init/.keep", "");
        put("bin/mount", "#!/bin/sh\nexit 0\n");
        put("bin/id", "#!/bin/sh\necho $ADB_UID\n");
        new File(root, "bin/mount").setExecutable(true);
        new File(root, "bin/id").setExecutable(true);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file("system/media/bootanimation.zip")))) {
            z.putNextEntry(new ZipEntry("desc.txt"));
            z.write("1080 1920 5\np 0 0 part0\n".getBytes(StandardCharsets.US_ASCII));
        }
        setSystemWritable(false);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5555));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sessions.add(s);
                    new Thread(() -> session(s), "adbd-session").start();
                } catch (IOException ignored) {}
            }
        }, "adbd");
        t.setDaemon(true);
        t.start();
    }

    /** The scratch folder standing for the device's "/". */
    public File root() { return root; }

    public void stop() throws IOException {
        server.close();
        for (Socket s : sessions) s.close();
        setSystemWritable(true);
        try (var w = Files.walk(root.toPath())) { w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }

    private File file(String path) {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        return f;
    }

    private void put(String path, String text) throws IOException {
        Files.writeString(file(path).toPath(), text);
    }

    private void setSystemWritable(boolean writable) throws IOException {
        try (var w = Files.walk(new File(root, "system").toPath())) { w.forEach(p -> p.toFile().setWritable(writable)); }
    }

    private String dev(String text) {
        return DEVICE_PATH.matcher(text).replaceAll(m -> Matcher.quoteReplacement(root.getPath() + m.group()));
    }

    private void session(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = new byte[20];
            boolean connected = false;
            while (true) {
                int[] h = new int[6];
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(h);
                byte[] data = new byte[h[3]];
                in.readFully(data);
                if (h[0] == CNXN || h[0] == AUTH && h[1] == 2 && !verify(token, data)) {
                    new SecureRandom().nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (h[0] == AUTH && h[1] == 2 || h[0] == AUTH && h[1] == 3 && accept(data)) {
                    send(out, CNXN, 0x01000001, 256 * 1024, "device::ro.product.name=pos;\0".getBytes(StandardCharsets.US_ASCII));
                    connected = true;
                } else if (h[0] == OPEN && connected) {
                    int remote = streams.incrementAndGet();
                    send(out, OKAY, remote, h[1], null);
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    boolean wasRoot = asRoot;
                    byte[] reply = service(service).getBytes(StandardCharsets.UTF_8);
                    for (int off = 0; off < reply.length; off += 65536)
                        send(out, WRTE, remote, h[1], java.util.Arrays.copyOfRange(reply, off, Math.min(reply.length, off + 65536)));
                    send(out, CLSE, remote, h[1], null);
                    if (service.equals("reboot:") || wasRoot != asRoot) {
                        // A restarting adbd drops every connection.
                        for (Socket o : sessions) o.close();
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            sessions.remove(s);
        }
    }

    private String service(String service) throws Exception {
        switch (service) {
            case "root:":
                if (!rootAllowed) return "adbd cannot run as root in production builds\n";
                if (asRoot) return "adbd is already running as root\n";
                asRoot = true;
                return "restarting adbd as root\n";
            case "unroot:":
                if (!asRoot) return "adbd not running as root\n";
                asRoot = false;
                return "restarting adbd as non root\n";
            case "remount:":
                if (!asRoot) return "Not running as root. Try \"adb root\" first.\n";
                setSystemWritable(true);
                return "remount succeeded\n";
            case "reboot:":
                reboots.incrementAndGet();
                asRoot = false;
                return "";
        }
        if (!service.startsWith("shell:")) return "";
        String cmd = service.substring(6);
        Matcher m = APP_PROCESS.matcher(cmd);
        if (m.matches()) return appProcess(m.group(1), m.group(2).isEmpty() ? new String[0] : m.group(2).split("\\s+"));
        Matcher sh = SH_FILE.matcher(cmd);
        if (sh.matches() && new File(sh.group(1)).isFile() && !sh.group(1).startsWith(root.getPath())) {
            File copy = file("data/local/tmp/" + new File(sh.group(1)).getName());
            Files.writeString(copy.toPath(), dev(Files.readString(new File(sh.group(1)).toPath())));
            cmd = "sh " + copy + sh.group(2);
        }
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", dev(cmd)).directory(root).redirectErrorStream(true);
        pb.environment().put("PATH", new File(root, "bin") + ":" + System.getenv("PATH"));
        pb.environment().put("ADB_UID", asRoot ? "0" : "2000");
        Process p = pb.start();
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor(60, TimeUnit.SECONDS);
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Runs a main class of the app in this process, as app_process would, and returns what it printed. */
    private String appProcess(String className, String[] args) throws Exception {
        synchronized (AdbDevice.class) {
            PrintStream old = System.out;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            System.setOut(new PrintStream(bo, true, StandardCharsets.UTF_8));
            try {
                Class.forName(className, true, apps).getMethod("main", String[].class).invoke(null, (Object) args);
            } finally {
                System.setOut(old);
            }
            return bo.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks the signature as an adbd that computes sig^e mod n in Montgomery form with the key's
     * own n0inv and rr does, so a key sent with a wrong n0inv or rr verifies nothing.
     */
    private boolean verify(byte[] token, byte[] sig) {
        for (Key k : keys) {
            byte[] em = new byte[k.words * 4];
            em[1] = 1;
            int ps = em.length - 3 - SHA1_PREFIX.length - token.length;
            Arrays.fill(em, 2, 2 + ps, (byte) 0xff);
            System.arraycopy(SHA1_PREFIX, 0, em, ps + 3, SHA1_PREFIX.length);
            System.arraycopy(token, 0, em, em.length - token.length, token.length);
            BigInteger s = new BigInteger(1, sig), x = mont(k, s, k.rr), acc = x;
            for (int bit = 30 - Integer.numberOfLeadingZeros(k.e); bit >= 0; bit--) {
                acc = mont(k, acc, acc);
                if ((k.e >> bit & 1) != 0) acc = mont(k, acc, x);
            }
            if (mont(k, acc, BigInteger.ONE).equals(new BigInteger(1, em))) return true;
        }
        return false;
    }

    /** x * y / R mod n (R = 2^(32 * words)), reduced a word at a time with n0inv = -1/n mod 2^32. */
    private static BigInteger mont(Key k, BigInteger x, BigInteger y) {
        BigInteger t = x.multiply(y);
        for (int i = 0; i < k.words; i++)
            t = t.add(k.n.multiply(BigInteger.valueOf(t.longValue() * k.n0inv & 0xffffffffL))).shiftRight(32);
        return t.compareTo(k.n) >= 0 ? t.subtract(k.n) : t;
    }

    /** Reads an Android RSA public key (base64 of words, n0inv, n, rr, e, little-endian) and accepts it. */
    private boolean accept(byte[] data) {
        String b64 = new String(data, StandardCharsets.US_ASCII).split("[ \0]")[0];
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(b64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        long n0inv = b.getInt() & 0xffffffffL;
        BigInteger n = number(b, words), rr = number(b, words);
        keys.add(new Key(words, n0inv, n, rr, b.getInt()));
        allowPrompts.incrementAndGet();
        return true;
    }

    private static BigInteger number(ByteBuffer b, int words) {
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < words; i++) v = v.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        return v;
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        if (data == null) data = new byte[0];
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd);
        synchronized (out) {
            out.write(h.array());
            out.write(data);
            out.flush();
        }
    }
}
