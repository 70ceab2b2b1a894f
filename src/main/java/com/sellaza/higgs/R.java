package com.sellaza.higgs;

public final class R {
    private R() {}

    public static final class bool {
        public static int ga_autoActivityTracking = 2130903045;
        public static int ga_debug = 2130903046;
        public static int ga_reportUncaughtExceptions = 2130903047;

        private bool() {}
    }

    public static final class color {
        public static int transparent = 2130968681;

        private color() {}
    }

    public static final class drawable {
        public static int icon = 2131099754;
        public static int lobby32 = 2131099755;
        public static int web_home = 2131099779;

        private drawable() {}
    }

    public static final class id {
        public static int loadingbar = 2131165266;
        public static int webView = 2131165334;
        public static int webViewFrameLayout = 2131165335;
        public static int webviewBack = 2131165336;

        private id() {}
    }

    public static final class layout {
        public static int webview = 2131296313;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131361821;
        public static int check_sign_failed = 2131361822;
        public static int confirm_install = 2131361846;
        public static int confirm_install_hint = 2131361847;
        public static int ga_appName = 2131361848;
        public static int ga_appVersion = 2131361849;
        public static int ga_dispatchPeriod = 2131361850;
        public static int ga_trackingId = 2131361851;
        public static int remote_call_failed = 2131361853;

        private string() {}
    }

    public static final class style {
        public static int Theme_Transparent = 2131427619;
        public static int dialog = 2131427709;

        private style() {}
    }

    public static final class xml {
        public static int provider_paths = 2131558400;

        private xml() {}
    }
}
