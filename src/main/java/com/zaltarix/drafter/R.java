package com.zaltarix.drafter;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f07006f;
        public static int ic_launcher_fg = 0x7f070070;
        public static int ic_launcher_mono = 0x7f070071;
        public static int genes_drafter_mark_v2 = 0x7f07006b;
        public static int genes_drafter_mono_v2 = 0x7f07006c;
    }
}
