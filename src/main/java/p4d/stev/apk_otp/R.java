package p4d.stev.apk_otp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145,
                purple_200 = 2131034188,
                purple_500 = 2131034189,
                purple_700 = 2131034190,
                teal_200 = 2131034203,
                teal_700 = 2131034204,
                white = 2131034207;
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165278,
                ic_launcher_foreground = 2131165279;
    }

    public static final class id {
        public static int loadingScreen = 2131230905,
                main = 2131230906,
                progressBar = 2131230936,
                retryButton = 2131230943,
                webViewContainerFrame = 2131231038;
    }

    public static final class layout {
        public static int activity_main = 2131427356,
                error_health_check = 2131427358,
                error_invalid_app_id = 2131427359,
                error_no_internet = 2131427360,
                error_webview_load = 2131427361,
                loading_screen = 2131427364;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864,
                ic_launcher_background = 2131492865,
                ic_launcher_foreground = 2131492866,
                ic_launcher_monochrome = 2131492867;
    }

    public static final class raw {
        public static int keep = 2131558400;
    }

    public static final class string {
        public static int app_name = 2131623964;
    }

    public static final class style {
        public static int Theme_APKOTP = 2131689716;
    }

    public static final class xml {
        public static int backup_rules = 2131820544,
                data_extraction_rules = 2131820545,
                file_provider_paths = 2131820546;
    }
}
