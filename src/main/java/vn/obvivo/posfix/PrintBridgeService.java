package vn.obvivo.posfix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Bridge in: các app kết nối vào 127.0.0.1 của máy (LAN : mở mạng), tới được đúng máy in USB qua port. */
public class PrintBridgeService extends Service {
    public static final String ACTION_PERMISSION = "vn.obvivo.posfix.USB_PERMISSION";
    public static final String ACTION_FIX = "vn.obvivo.posfix.FIX_USB";
    public static final String ACTION_TEST_PRINT = "vn.obvivo.posfix.TEST_PRINT";
    public static final String ACTION_RESTART = "vn.obvivo.posfix.RESTART";
    public static final int BASE_PORT = 9100;

    /** Instance đang chạy (null nếu service tắt). */
    static volatile PrintBridgeService instance;

    private static final String CH_ID = "posfix";

    private final Map<String, PrinterLink> links = new LinkedHashMap<>();
    // port -> server đang đỡ port đó (mỗi port chỉ 1 server)
    private final Map<Integer, ServerThread> servers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UsbManager usb;
    private boolean bindAll;
    private PowerManager.WakeLock wakeLock;

    private static final List<String> logLines = new ArrayList<>();

    public static void log(String m) {
        String line = new SimpleDateFormat("", Locale.US).format(new Date()) + "  " + m;
        Log.i("XcodePosFix", m);
        synchronized (logLines) { logLines.add(line); while (logLines.size() > 60) logLines.remove(0); }
    }

    public static String getLog() {
        StringBuilder sb = new StringBuilder();
        synchronized (logLines) {
            for (int i = logLines.size() - 1; i >= 0; i--) { sb.append(logLines.get(i)); sb.append('\n'); }
        }
        return sb.toString();
    }

    private Notification buildNotification(String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CH_ID, "", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CH_ID);
        } else {
            b = new Notification.Builder(this);
        }
        int piFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), piFlags);
        b.setContentTitle("").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentIntent(pi).setOngoing(true);
        return b.build();
    }

    // ===== Trạng thái theo từng máy =====
    // danh sách máy in USB (chế độ USB) hiện tại
    private final Set<String> lastPrinters = new HashSet<>();
    private volatile boolean fixRunning = false;
    private volatile int fixFails = 0;
    static volatile String lastFixStatus = "";

    private volatile boolean pathsUnavailable = false;

    private final SystemTasks.Log slog = new SystemTasks.Log() {
        @Override public void log(String m) { PrintBridgeService.log(m); }
    };

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try { scan(); } catch (Throwable e) { log("" + e); }
            handler.postDelayed(this, 5000);
        }
    };

    private void ensureServer(int port) {
        synchronized (servers) {
            ServerThread st = servers.get(port);
            if (st != null && st.isAlive()) return;
            st = new ServerThread(port, bindAll);
            servers.put(port, st);
            st.start();
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        usb = (UsbManager) getSystemService(USB_SERVICE);
        startForeground(1, buildNotification(""));
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "posfix:bridge");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Throwable ignored) {}
        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        f.addAction(ACTION_PERMISSION);
        registerReceiver(usbReceiver, f);
        log("" + License.deviceCode(this) + " - " + License.status(this));
        restartServers();
        scan();
        if (lanMode(this)) {
            handler.postDelayed(new Runnable() { @Override public void run() { triggerFix(""); } }, 3000);
        }
        handler.postDelayed(watchdog, 5000);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TEST_PRINT.equals(intent.getAction())) {
            final int port = intent.getIntExtra("port", -1);
            if (intent.getBooleanExtra("label", false) && port > 0) {
                // chế độ test riêng cho máy in nhãn (TSC)
                new Thread(new Runnable() { @Override public void run() { testPrintLabel(port); } }).start();
            } else {
                new Thread(new Runnable() { @Override public void run() {
                    if (port > 0) {
                        testPrint(port);
                    } else {
                        // không chỉ định cổng -> in thử MỌI máy đang kết nối (theo thứ tự cổng)
                        List<Integer> ports = new ArrayList<>();
                        synchronized (links) {
                            for (PrinterLink l : links.values()) ports.add(portFor(l.key));
                        }
                        Collections.sort(ports);
                        for (int p : ports) testPrint(p);
                    }
                } }).start();
            }
        } else if (intent != null && ACTION_FIX.equals(intent.getAction())) {
            fixFails = 0;
            triggerFix("");
        } else {
            if (intent != null && ACTION_RESTART.equals(intent.getAction())) restartServers();
            scan();
        }
        return START_STICKY;
    }

    // Service bị vuốt khỏi "Chạy gần đây" -> tự khởi động lại
    @Override public void onTaskRemoved(Intent rootIntent) {
        start(getApplicationContext());
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);   // watchdog, queued fixes and scans
        try { unregisterReceiver(usbReceiver); } catch (Throwable ignored) {}
        synchronized (servers) {
            for (ServerThread st : servers.values()) st.shutdown();
            servers.clear();
        }
        synchronized (links) { for (PrinterLink l : links.values()) l.close(); links.clear(); }
        if (wakeLock != null) try { wakeLock.release(); } catch (Throwable ignored) {}
        instance = null;
        log("");
        super.onDestroy();
        // tự khởi động lại nếu người dùng bật "giữ chạy nền"
        if (prefs(this).getBoolean("keep_alive", true)) {
            try { start(getApplicationContext()); } catch (Throwable ignored) {}
        }
    }

    private void restartServers() {
        bindAll = prefs(this).getBoolean("allow_lan", true);
        synchronized (servers) {
            for (ServerThread st : servers.values()) st.shutdown();
            servers.clear();
        }
        if (!lanMode(this)) {
            // Chế độ USB: chỉ in cục bộ, không mở server nào ra mạng
            synchronized (links) { for (PrinterLink l : links.values()) l.close(); links.clear(); }
            lastPrinters.clear();
            return;
        }
        ensureServer(BASE_PORT);
        for (Map.Entry<String, ?> e : prefs(this).getAll().entrySet()) {
            if (e.getKey().startsWith("port_") && e.getValue() instanceof Integer) {
                ensureServer((Integer) e.getValue());
            }
        }
    }

    // ============ Mỗi máy in có 1 cổng riêng ============

    public static boolean lanMode(Context c) { return prefs(c).getBoolean("lan_bridge", true); }

    public int portFor(String key) {
        SharedPreferences p = prefs(this);
        int saved = p.getInt("port_" + key, 0);
        if (saved != 0) return saved;
        Map<String, ?> all = p.getAll();
        int port = BASE_PORT;
        while (all.containsValue(port)) port++;
        p.edit().putInt("port_" + key, port).apply();
        return port;
    }

    /** Đổi số cổng: số -> cổng = 9100 + số - 1, "1" là 9100. Đổi ảnh hưởng mọi app (port). */
    public void setNumber(String key, int number) {
        SharedPreferences p = prefs(this);
        int wanted = BASE_PORT + number - 1;
        int current = portFor(key);
        if (current == wanted) return;
        SharedPreferences.Editor ed = p.edit();
        // máy đang giữ port đó đổi sang số cũ (2 máy không cùng 1 port)
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().startsWith("port_") && Integer.valueOf(wanted).equals(e.getValue())) {
                ed.putInt(e.getKey(), current);
            }
        }
        ed.putInt("port_" + key, wanted).commit();
        log("" + key + "" + number);
        ensureServer(wanted);   // mở server mới NGAY (không đợi watchdog 5s)
    }

    /** Quét máy in USB, gán khóa + cổng cho từng máy và mở kết nối. */
    public synchronized void scan() {
        if (usb == null) return;
        if (!lanMode(this)) { usbModeScan(); return; }   // chế độ USB: không bind port
        HashMap<String, UsbDevice> devices = usb.getDeviceList();

        // Chọn HẾT các máy in TRƯỚC
        List<UsbDevice> printers = new ArrayList<>();
        for (UsbDevice d : devices.values()) if (PrinterLink.looksLikePrinter(d)) printers.add(d);
        Collections.sort(printers, new Comparator<UsbDevice>() {
            @Override public int compare(UsbDevice a, UsbDevice b) {
                return a.getDeviceName().compareTo(b.getDeviceName());
            }
        });

        // Đọc SERIAL từng máy + xin quyền, trước vòng định danh.
        List<String> vps = new ArrayList<>();
        List<String> sers = new ArrayList<>();
        Map<String, Integer> cnt = new HashMap<>();
        // lọc trước: bỏ máy chưa có quyền, đồng thời đảm bảo có 1 lần xin quyền
        boolean askedPerm = false;
        for (Iterator<UsbDevice> it = printers.iterator(); it.hasNext(); ) {
            UsbDevice d = it.next();
            if (!usb.hasPermission(d)) {
                it.remove();
                if (!askedPerm) {
                    if (fixFails < 3) triggerFix(""); else requestPermission(d);
                    askedPerm = true;
                }
            }
        }
        for (UsbDevice d : printers) {
            String vp = String.format("", d.getVendorId(), d.getProductId());
            String s = null;
            try {
                // getSerialNumber cần quyền USB (có rồi mới gọi)
                if (Build.VERSION.SDK_INT >= 21 && usb.hasPermission(d)) s = d.getSerialNumber();
            } catch (Throwable ignored) {}
            s = s == null ? "" : s.trim();
            vps.add(vp); sers.add(s);
            String k = vp + "-" + s;
            cnt.put(k, cnt.containsKey(k) ? cnt.get(k) + 1 : 1);
        }

        Map<String, Integer> seen = new HashMap<>();   // vidpid -> số máy đã xử lý (để đếm thứ tự)
        Set<String> present = new HashSet<>();
        boolean missingPaths = false;
        boolean askedTick = false;
        for (int idx = 0; idx < printers.size(); idx++) {
            UsbDevice device = printers.get(idx);
            String vidpid = vps.get(idx);
            String serial = sers.get(idx);
            int occ = seen.get(vidpid) == null ? 0 : seen.get(vidpid) + 1;
            seen.put(vidpid, occ);

            String key;
            String stableKey = vidpid + "-" + serial;
            if (serial.length() > 0 && cnt.get(stableKey) == 1) {
                // Có serial riêng + duy nhất -> dùng serial (cắm đâu cũng đúng máy)
                key = stableKey;
            } else {
                // Không serial HOẶC serial dùng chung
                // -> phân biệt theo LỖ cắm USB trên bo mạch
                String path = usbPaths.get(device.getDeviceName());
                if (path != null) {
                    key = vidpid + "@" + path;            // cùng mã, khác lỗ -> cổng khác, giữ cổng cũ
                } else if (!pathsUnavailable) {
                    missingPaths = true;                  // đang đọc lỗ USB - tạm ĐỪNG gán số
                    continue;
                } else {
                    // đọc lỗ USB thất bại hẳn -> cơ chế thứ tự cũ
                    key = occ == 0 ? vidpid : vidpid + "#" + occ;
                }
            }

            // Tương thích cài cũ : chuyển số cũ (key dạng X#N) sang key mới nếu key mới chưa có số riêng
            String legacyKey = occ == 0 ? vidpid : vidpid + "#" + occ;
            SharedPreferences p = prefs(this);
            if (!key.equals(legacyKey) && !p.contains("port_" + key)
                    && p.contains("port_" + legacyKey)) {
                p.edit().putInt("port_" + key, p.getInt("port_" + legacyKey, BASE_PORT))
                        .remove("port_" + legacyKey).commit();
            }

            present.add(key);
            PrinterLink link;
            synchronized (links) {
                link = links.get(key);
                if (link == null) {
                    link = new PrinterLink(key, device);
                    links.put(key, link);
                    log("Phát hiện: " + link.describe() + "  [" + key + "]");
                } else if (!link.device.getDeviceName().equals(device.getDeviceName())) {
                    // cắm lại: cùng máy nhưng tên thiết bị đã đổi
                    link.close();
                    link.device = device;
                }
            }
            int port = portFor(key);
            ensureServer(port);
            if (!usb.hasPermission(device)) {
                // chỉ 1 lần mỗi đợt quét (tránh hỏi quyền liên tục)
                if (!askedTick) {
                    if (fixFails < 3) triggerFix(""); else requestPermission(device);
                    askedTick = true;
                }
            } else if (!link.isOpen()) {
                log(link.open(usb) ? ("" + link.describe() + "" + (port - BASE_PORT + 1))
                        : ("" + link.describe()));
            }
        }
        // ĐẢM BẢO DUY NHẤT: còn máy thiếu đường USB -> KHÔNG gán số giả, tránh 2 máy trùng nhau.
        // Cổng cũ vẫn mở nếu máy còn cắm.
        if (missingPaths) {
            fetchUsbPaths();
            updateNotification();
            return;
        }
        // tháo link của máy đã rút
        synchronized (links) {
            for (Iterator<Map.Entry<String, PrinterLink>> it = links.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, PrinterLink> e = it.next();
                if (!present.contains(e.getKey())) { e.getValue().close(); it.remove(); }
            }
        }
        if (missingPaths) fetchUsbPaths();
        updateNotification();
    }

    /** Danh sách máy in USB đang cắm (chế độ USB) - mỗi dòng: mô tả máy + [tên thiết bị]. */
    private final List<String> usbPrinterDesc = new ArrayList<>();

    private void usbModeScan() {
        // Luôn làm mới danh sách cho màn chẩn đoán (dù số máy không đổi vẫn có thể đổi trạng thái)
        Set<String> now = new HashSet<>();
        List<String> desc = new ArrayList<>();
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (!PrinterLink.looksLikePrinter(d)) continue;
            now.add(d.getDeviceName());
            desc.add(new PrinterLink("", d).describe() + "  [" + d.getDeviceName() + "]");
        }
        synchronized (usbPrinterDesc) { usbPrinterDesc.clear(); usbPrinterDesc.addAll(desc); }
        if (!now.equals(lastPrinters)) {
            for (String n : now) if (!lastPrinters.contains(n)) log("Phát hiện máy in USB: " + n);
            lastPrinters.clear();
            lastPrinters.addAll(now);
            // Chỉ chạy sửa USB khi có máy in
            if (!now.isEmpty()) triggerFix("");
        }
        updateNotification();
    }

    /** DANH MỤC MÁY IN cho tab chẩn đoán. */
    public List<String> describeAll() {
        List<String> out = new ArrayList<>();
        if (!lanMode(this)) {
            // Chế độ USB: liệt kê máy in thật đang cắm (lấy từ UsbManager, không phải cổng mạng)
            synchronized (usbPrinterDesc) {
                for (String d : usbPrinterDesc) out.add(d + "" + lastFixStatus);
            }
            return out;
        }
        synchronized (links) {
            for (PrinterLink l : links.values()) {
                String st = !usb.hasPermission(l.device) ? ""
                        : l.isOpen() ? "" : "";
                int p = portFor(l.key);
                out.add(l.describe() + "" + (p - BASE_PORT + 1)
                        + " port " + BASE_PORT + "   Trạng thái: " + st);
            }
        }
        return out;
    }

    /** DANH MỤC cho tab Chẩn đoán: mỗi điểm - {key, chuỗi hiển thị, số cổng}. */
    public List<String[]> entries() {
        List<String[]> out = new ArrayList<>();
        synchronized (links) {
            for (PrinterLink l : links.values()) {
                int p = portFor(l.key);
                String st = !usb.hasPermission(l.device) ? ""
                        : l.isOpen() ? "" : "";
                String via;
                if (l.key.contains("@")) via = "lỗ USB " + l.key.substring(l.key.indexOf('@') + 1);
                else if (l.key.contains("-")) via = "serial " + l.key.substring(l.key.indexOf('-') + 1);
                else via = l.device.getDeviceName();
                out.add(new String[]{ l.key,
                        l.describe() + "\n   " + via + "" + st,
                        String.valueOf(p - BASE_PORT + 1) });
            }
        }
        Collections.sort(out, new Comparator<String[]>() {
            @Override public int compare(String[] a, String[] b) {
                return Integer.valueOf(a[2]).compareTo(Integer.valueOf(b[2]));
            }
        });
        return out;
    }

    public String keyForPort(int port) {
        for (Map.Entry<String, ?> e : prefs(this).getAll().entrySet()) {
            if (e.getKey().startsWith("port_") && Integer.valueOf(port).equals(e.getValue())) {
                return e.getKey().substring(5);
            }
        }
        return null;
    }

    PrinterLink linkForPort(int port) {
        String key = keyForPort(port);
        synchronized (links) {
            if (key == null) {
                // chưa đặt tên: cổng mặc định dùng cho máy duy nhất (tương thích cũ)
                if (port == BASE_PORT && links.size() == 1) return links.values().iterator().next();
                return null;
            }
            return links.get(key);
        }
    }

    private void requestPermission(UsbDevice device) {
        // Chỉ HỎI 1 lần mỗi 15s. PendingIntent MUTABLE (bắt buộc trên Android 12+ để kèm extra).
        long now = System.currentTimeMillis();
        if (now - lastAsk < 15000) return;
        lastAsk = now;
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_PERMISSION).setPackage(getPackageName()), flags);
        log("" + String.format("", device.getVendorId(), device.getProductId()));
        try { usb.requestPermission(device, pi); } catch (Throwable t) { log("" + t); }
    }

    private long lastAsk = 0;

    private void fetchUsbPaths() {
        long now = System.currentTimeMillis();
        if (now - lastPathFetch < 15000) return;
        lastPathFetch = now;
        new Thread(new Runnable() {
            @Override public void run() {
                AdbClient a = null;
                try {
                    a = SystemTasks.connect(PrintBridgeService.this, 30000);
                    // Đường dẫn tự xây: không dùng ls, không dùng readlink.
                    String out = a.shell("for d in /sys/bus/usb/devices/*; do "
                            + "[ -f $d/devnum ] && echo P $(basename $d) "
                            + "$(cat $d/busnum) $(cat $d/devnum); done", 8000);
                    int n = 0;
                    for (String ln : out.split("\n")) {
                        String[] t = ln.trim().split("\\s+");
                        if (t.length == 4 && t[0].equals("P")) {
                            int bus = Integer.parseInt(t[2]), dev = Integer.parseInt(t[3]);
                            usbPaths.put(String.format(Locale.US, "/dev/bus/usb/%03d/%03d", bus, dev), t[1]);
                            n++;
                        }
                    }
                    log("" + n + "");
                    pathsUnavailable = false;
                    handler.post(new Runnable() { @Override public void run() { scan(); } });
                } catch (Throwable ex) {
                    log("" + ex.getMessage());
                    pathsUnavailable = true;
                    handler.post(new Runnable() { @Override public void run() { scan(); } });
                } finally { if (a != null) a.close(); }
            }
        }, "usbpaths").start();
    }

    /**
     * Tên thiết bị (/dev/bus/usb/BBB/DDD) -> lỗ USB trong sysfs. Dùng để phân biệt các máy
     * cùng VID+PID không có serial riêng: lỗ không đổi thì số không đổi.
     */
    private final Map<String, String> usbPaths = new ConcurrentHashMap<String, String>();
    private volatile long lastPathFetch = 0;

    public void triggerFix(final String reason) {
        if (fixRunning) return;
        fixRunning = true;
        new Thread(new Runnable() { @Override public void run() {
            log("" + reason + ")...");
            boolean ok = SystemTasks.fixUsb(PrintBridgeService.this, slog);
            lastFixStatus = (ok ? "" : "")
                    + new SimpleDateFormat("", Locale.US).format(new Date());
            fixRunning = false;
            if (ok) {
                fixFails = 0;
                handler.post(new Runnable() { @Override public void run() { scan(); } });
            } else if (++fixFails <= 30) {
                // chưa xong -> thử lại sau 20s (tối đa 30 lần)
                handler.postDelayed(new Runnable() { @Override public void run() { triggerFix(""); } }, 20000);
            }
            updateNotification();
        } }, "").start();
    }

    private void updateNotification() {
        int total = 0, open = 0;
        synchronized (links) {
            for (PrinterLink l : links.values()) { total++; if (l.isOpen()) open++; }
        }
        String text;
        if (!License.allowed(this)) {
            // chưa có bản quyền
            text = "";
        } else if (!lanMode(this)) {
            // Chế độ USB: chỉ nói có mấy máy in USB, KHÔNG hiện cổng mạng
            int n;
            synchronized (usbPrinterDesc) { n = usbPrinterDesc.size(); }
            text = n == 0 ? "Chưa thấy máy in USB"
                    : (n + "" + lastFixStatus);
        } else {
            text = total == 0 ? "Chưa thấy máy in USB"
                    : (open + "/" + total + "  •  cổng " + BASE_PORT);
        }
        if (text.equals(lastNotifText)) return;   // tránh đụng vào notification nếu không đổi
        lastNotifText = text;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, buildNotification(text));
        } catch (Throwable ignored) {}
    }
    private String lastNotifText = "";

    // In thử sang ĐÚNG máy đó (mã + port). KHÔNG in gì khi máy chưa sẵn sàng.
    private void testPrint(int port) {
        PrinterLink link = waitForPrinter(port, 5000);
        if (link == null) {
            log("In thử: chưa có máy in sẵn sàng ở cổng " + port);
            return;
        }
        String ts = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
        String txt = "XCODE POS FIX\n"
                + "In thu thanh cong!\n"
                + "MAY IN SO " + (port - BASE_PORT + 1) + "" + (port - BASE_PORT + 1) + "  Port " + BASE_PORT + "\n"
                + (link.device != null ? ("Ma may: " +
                        String.format("", link.device.getVendorId(), link.device.getProductId()) + "\n") : "")
                + "Thoi gian: " + ts + "";
        byte[] init = {0x1B, 0x40, 0x1B, 0x61, 0x01};   // ESC @ (khởi tạo), ESC a 1 (căn giữa)
        byte[] feed = {0x1D, 0x56, 0x42, 0x00};         // GS V 66 0: đẩy giấy + cắt
        try {
            byte[] body = txt.getBytes("US-ASCII");
            byte[] out = new byte[body.length + 5 + 4];
            System.arraycopy(init, 0, out, 0, 5);
            System.arraycopy(body, 0, out, 5, body.length);
            System.arraycopy(feed, 0, out, 5 + body.length, 4);
            boolean ok = link.write(out, 0, out.length);
            log(ok ? "In thử OK: " + link.describe() : "");
        } catch (Throwable t) { log("" + t); }
    }

    // In thử cho máy in NHÃN (TSC): ra ĐÚNG số cổng đang mở. Nếu thấy in được mà SAI số ->
    // lỗi là gói gửi tới nhầm cổng, không phải máy.
    private void testPrintLabel(int port) {
        PrinterLink link = waitForPrinter(port, 5000);
        if (link == null) {
            log("" + (port - BASE_PORT + 1));
            return;
        }
        int slot = port - BASE_PORT + 1;
        String s = "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\n"
                + "TEXT 20,20,\"3\",0,1,1,\"XCODE POS FIX\"\r\n"
                + "TEXT 20,80,\"4\",0,1,1,\"MAY IN SO " + slot + "" + slot + "" + "\"\r\nPRINT 1,1\r\n";
        try {
            byte[] out = s.getBytes("US-ASCII");
            boolean ok = link.write(out, 0, out.length);
            log(ok ? "" + slot : "");
        } catch (Throwable t) { log("" + t); }
    }

    // Đợi máy in ở cổng này SẴN SÀNG TẠI CHỖ (đã có quyền + cổng USB đã mở). KHÔNG chuyển hướng.
    private PrinterLink waitForPrinter(int port, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            PrinterLink target = linkForPort(port);
            if (target != null) {
                if (target.isOpen()) return target;
                if (usb.hasPermission(target.device) && target.open(usb)) {
                    log("" + target.describe());
                    return target;
                }
            }
            if (System.currentTimeMillis() > deadline) return null;
            handler.post(new Runnable() { @Override public void run() { scan(); } });
            try { Thread.sleep(1000); } catch (InterruptedException e) { return null; }
        }
    }

    // Kết nối tới cổng 9100 ở 127.0.0.N (N = 1..50) -> cổng ảo 9100 + N - 1
    static int virtualPort(Socket socket, int port) {
        if (port != BASE_PORT) return port;
        try {
            byte[] a = socket.getLocalAddress().getAddress();
            if (a.length == 4 && (a[0] & 0xff) == 127) {
                int last = a[3] & 0xff;
                if (last >= 1 && last <= 50) return BASE_PORT + last - 1;
            }
        } catch (Throwable ignored) {}
        return port;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (d != null) {
                    synchronized (links) {
                        for (PrinterLink l : links.values()) {
                            if (l.device.getDeviceName().equals(d.getDeviceName())) {
                                l.close();
                                log("" + l.describe());
                            }
                        }
                    }
                }
                updateNotification();
            } else {
                if (ACTION_PERMISSION.equals(action)) {
                    lastPathFetch = 0;   // cho phép đọc lại lỗ USB ngay
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    log(granted ? "" : "Quyền USB bị từ chối");
                } else { lastPathFetch = 0; }
                scan();
            }
        }
    };

    class ServerThread extends Thread {
        final int port;
        final boolean all;
        volatile boolean stop;
        volatile ServerSocket ss;

        ServerThread(int port, boolean all) {
            super("print-" + port);   // tên thread chứa số cổng
            this.port = port;
            this.all = all;
        }

        @Override public void run() {
            while (!stop) {
                try {
                    ss = new ServerSocket();
                    ss.setReuseAddress(true);
                    InetAddress addr = all ? null : InetAddress.getByName("");
                    ss.bind(new InetSocketAddress(addr, port), 16);
                    log("Mở cổng in " + (all ? "0.0.0.0" : "") + ":" + port);
                    while (!stop) {
                        final Socket client = ss.accept();
                        new Thread(new Runnable() {
                            @Override public void run() { handleClient(client, port); }
                        }, "job-" + port).start();
                    }
                } catch (Throwable t) {
                    if (stop) break;
                    log("Cổng " + port + "" + t.getMessage() + "");
                    try { if (ss != null) ss.close(); } catch (Throwable ignored) {}
                    try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                }
            }
            // a shutdown that came before ss was set has closed nothing
            try { if (ss != null) ss.close(); } catch (Throwable ignored) {}
        }

        void shutdown() {
            stop = true;
            try { if (ss != null) ss.close(); } catch (Throwable ignored) {}
        }
    }

    private void handleClient(Socket client, int port) {
        final int sp = virtualPort(client, port);
        if (!License.allowed(this)) { refuseUnlicensed(client, sp); return; }
        String dev = "";
        long bytes = 0;
        try {
            client.setSoTimeout(60000);
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buf = new byte[16384];
            byte[] st = new byte[64];
            int n;
            try {
            while ((n = in.read(buf)) > 0) {
                PrinterLink target = waitForPrinter(sp, 60000);
                if (target == null) {
                    log("" + (sp - BASE_PORT + 1) + " tắt/không có quá 60 giây, bỏ " + n + " byte (không in sang máy khác)");
                    break;
                }
                if (!target.write(buf, 0, n)) {
                    target.close();
                    target = waitForPrinter(sp, 60000);
                    if (target == null || !target.write(buf, 0, n)) {
                        log("Cổng " + sp + "");
                        break;
                    }
                }
                bytes += n;
                dev = target.key;
                // Gói ngắn (lệnh điều khiển) -> đọc byte trạng thái của máy in, trả lại cho client.
                if (n <= 8) {
                    int got = target.readStatus(st, 150);
                    if (got > 0) { out.write(st, 0, got); out.flush(); }
                }
            }
            } catch (SocketTimeoutException ignored) {}
        } catch (Throwable t) {
            log("Cổng " + sp + ": " + t.getMessage());
        } finally {
            try { client.close(); } catch (Throwable ignored) {}
        }
        if (bytes > 0) log("In xong " + bytes + "" + (sp - BASE_PORT + 1) + " [" + dev + "]");
    }

    private long lastNotice = 0;

    private void refuseUnlicensed(Socket client, int port) {
        // ĐỌC HẾT rồi mới đóng: close() lúc còn byte trong đệm sinh RST.
        try {
            client.setSoTimeout(3000);
            InputStream in = client.getInputStream();
            byte[] buf = new byte[16384];
            while (in.read(buf) > 0) { }
        } catch (Throwable ignored) {}
        try { client.close(); } catch (Throwable ignored) {}
        log("" + License.status(this) + ")");
        // In MÃ MÁY ra máy in ở cổng này, tối đa 30s một lần.
        long now = System.currentTimeMillis();
        if (now - lastNotice < 30000) return;
        lastNotice = now;
        PrinterLink link = linkForPort(port);
        if (link == null || (!link.isOpen() && !link.open(usb))) return;
        try {
            byte[] b = ("" + License.deviceCode(this) + "\n\n\n\n").getBytes("US-ASCII");
            link.write(b, 0, b.length);
        } catch (Throwable ignored) {}
    }

    // ===== Cài đặt + khởi động dịch vụ =====

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("posfix", MODE_PRIVATE);
    }

    public static void start(Context c) {
        Intent i = new Intent(c, PrintBridgeService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable t) {
            log("Không khởi động được dịch vụ: " + t);
        }
    }
}
