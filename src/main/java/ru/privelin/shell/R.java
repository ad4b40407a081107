package ru.privelin.shell;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notify = 0x7f0700ac;
    }

    public static final class id {
        private id() {}

        public static int progress = 0x7f080144;
        public static int webview = 0x7f0801c6;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000b8;
    }

    public static final class style {
        private style() {}

        public static int Theme_AvtoMoyka = 0x7f110221;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;
    }
}
