package com.lanveren.galaxyportallivewallpaper;

public final class R {
    public static final class drawable {
        public static int app_icon;
        public static int bg_galaxy_portal;
        public static int bg_nebula_gate;
        public static int bg_star_tunnel;

        static {
            app_icon = 2131034115;
            bg_galaxy_portal = 2131034116;
            bg_nebula_gate = 2131034117;
            bg_star_tunnel = 2131034118;
        }

        private drawable() {
        }
    }

    public static final class string {
        public static int app_description;
        public static int app_name;
        public static int settings_title;
        public static int wallpaper_description;
        public static int wallpaper_name;

        static {
            app_description = 2131296257;
            app_name = 2131296258;
            settings_title = 2131296309;
            wallpaper_description = 2131296311;
            wallpaper_name = 2131296312;
        }

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme;

        static {
            AppTheme = 2131361792;
        }

        private style() {
        }
    }

    public static final class xml {
        public static int galaxy_portal_wallpaper;

        static {
            galaxy_portal_wallpaper = 2131492864;
        }

        private xml() {
        }
    }

    private R() {
    }
}
