package com.ixbenix.flagmile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2130837506;
        public static int icon_bg = 2130837509;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security = 2131492865;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_fg = 2130968582;
        public static int ic_stat = 2130968583;

        private drawable() {
        }
    }
}
