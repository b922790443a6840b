package vn.obvivo.posfix;

public final class R {
    public static final class xml { public static final int device_filter = 0x7f020000; }
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int xcode_logo = 0x7f010001;
    }
}
