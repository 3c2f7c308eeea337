package com.dalbelor.cloud;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2130968587;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099736;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_flyclouds = 2131623981;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
