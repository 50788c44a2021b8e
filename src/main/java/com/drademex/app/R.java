package com.drademex.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131755036;
        public static int rationale_title = 2131755199;
        public static int rationale_body = 2131755196;
        public static int rationale_privacy = 2131755198;
        public static int rationale_close = 2131755197;
        public static int offline_title = 2131755189;
        public static int offline_message = 2131755187;
        public static int offline_retry = 2131755188;
        public static int google_app_id = 2131755081;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755195;

        private string() {}
    }

    public static final class color {
        public static int bg = 2131034145;
        public static int bg_dark = 2131034146;
        public static int plum_dark = 2131034881;
        public static int plum = 2131034880;
        public static int teal = 2131034902;
        public static int card_dark = 2131034158;
        public static int brand_violet = 2131034147;
        public static int ink = 2131034222;
        public static int muted = 2131034877;
        public static int white = 2131034905;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_drademex = 2131165361;
        public static int ic_launcher_bg = 2131165349;
        public static int ic_launcher_fg = 2131165350;
        public static int ic_launcher_mono = 2131165351;
        public static int ic_offline = 2131165359;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_rationale = 2131427357;

        private layout() {}
    }

    public static final class id {
        public static int web_view = 2131231178;
        public static int progress_bar = 2131231047;
        public static int offline_view = 2131231013;
        public static int retry_button = 2131231054;
        public static int close_button = 2131230827;
        public static int privacy_button = 2131231046;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Drademex = 2131821172;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }
}
