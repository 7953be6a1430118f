package com.galdanix.work.tools.work_tools;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050039;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int launch_background = 0x7f070062;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f0f00a4;
        public static int NormalTheme = 0x7f0f00a5;
    }
}
