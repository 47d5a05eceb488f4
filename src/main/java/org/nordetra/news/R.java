package org.nordetra.news;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0a0001;

        public static int default_web_client_id = 0x7f0a001c;

        public static int firebase_database_url = 0x7f0a0021;

        public static int gcm_defaultSenderId = 0x7f0a0022;

        public static int google_api_key = 0x7f0a0023;

        public static int google_app_id = 0x7f0a0024;

        public static int google_crash_reporting_api_key = 0x7f0a0025;

        public static int google_storage_bucket = 0x7f0a0026;

        public static int notification_channel = 0x7f0a002a;

        public static int notification_channel_desc = 0x7f0a002b;

        public static int project_id = 0x7f0a0037;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f05001f;

        public static int ic_launcher_final = 0x7f050020;

        public static int ic_launcher_user = 0x7f050021;
    }

    public static final class color {
        private color() {
        }

        public static int bt_bg = 0x7f030008;

        public static int bt_navy = 0x7f030009;

        public static int bt_red = 0x7f03000a;

        public static int bt_surface = 0x7f03000b;
    }

    public static final class raw {
        private raw() {
        }

        public static int beirut_alert = 0x7f090000;

        public static int beirut_general_alert = 0x7f090001;

        public static int homefront_danger_light = 0x7f090003;

        public static int homefront_danger_medium = 0x7f090004;

        public static int homefront_danger_strong = 0x7f090005;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0d0000;

        public static int network_security_config = 0x7f0d0002;
    }
}
