package com.solvoto.app;

public final class R {
    private R() { }

    public static final class drawable {
        public static int flag_au = 2130968576;
        public static int flag_us = 2130968577;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int app_version = 2131296258;

        private string() { }
    }

    public static final class style {
        public static int Theme_Stocktake = 2131361802;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131492864;

        private xml() { }
    }
}
