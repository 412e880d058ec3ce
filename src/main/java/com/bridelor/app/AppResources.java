/*
 * Gathers the integer resource identifiers the app uses, with one nested class per resource type:
 * colors, drawables, view ids, the one layout, launcher icons, strings and the theme. The outer
 * class and every nested class have private constructors and only static fields, so they act
 * purely as namespaces. The fields are static but not final, so they are not compile-time
 * constants. javac therefore reads them at each use instead of copying the numbers into callers.
 */
package com.bridelor.app;

public final class AppResources {
    /**
     * Blocks instantiation; the class exists only for its nested groups.
     */
    private AppResources() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;
        public static int rok_bg_dark = 2131034190;
        public static int rok_indigo = 2131034191;
        public static int rok_indigo_light = 2131034192;
        public static int rok_indigo_pressed = 2131034193;
        public static int rok_surface = 2131034194;
        public static int rok_surface_border = 2131034195;
        public static int rok_text_muted = 2131034196;
        public static int rok_text_primary = 2131034197;
        public static int rok_text_secondary = 2131034198;

        /**
         * Each group repeats the private constructor, so no group can be instantiated either.
         */
        private color() {
        }
    }

    public static final class drawable {
        public static int bg_offline_card = 2131165263;
        public static int bg_retry_button = 2131165264;
        public static int bg_top_progress = 2131165265;
        public static int ic_launcher_monochrome = 2131165280;
        public static int ic_stat_bridelor = 2131165281;
        public static int bridelor_splash_logo = 2131165295;

        private drawable() {
        }
    }

    public static final class id {
        public static int offlineOverlay = 2131230830;
        public static int retryButton = 2131230837;
        public static int rootContainer = 2131230840;
        public static int splashOverlay = 2131230862;
        public static int swipeRefresh = 2131230869;
        public static int topProgressBar = 2131230894;
        public static int webView = 2131230904;

        private id() {
        }
    }

    public static final class layout {
        /**
         * The only layout id listed.
         */
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int offline_retry = 2131558436;
        public static int offline_subtitle = 2131558437;
        public static int offline_title = 2131558438;
        public static int splash_subtitle = 2131558440;
        public static int splash_title = 2131558441;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BrideLor = 2131624202;

        private style() {
        }
    }
}
