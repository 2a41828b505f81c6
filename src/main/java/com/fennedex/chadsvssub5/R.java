package com.fennedex.chadsvssub5;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f010000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }
}
