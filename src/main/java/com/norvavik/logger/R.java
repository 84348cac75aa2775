package com.norvavik.logger;

/**
 * Minimal R class for resource references
 */
public final class R {
    
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int norvavik_background = 0x7f010000;
        public static int norvavik_logo = 0x7f010001;
        public static int ic_usb = 0x7f010003;
        public static int ic_bluetooth = 0x7f010002;
        public static int ic_wifi = 0x7f010004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int device_filter = 0x7f050000;
    }
}
