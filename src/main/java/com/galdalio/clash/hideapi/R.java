package com.galdalio.clash.hideapi;

public final class R {

    public static final class string {
        public static int release_name = 0x7f130222;

        private string() {
        }
    }

    public static final class integer {
        public static int release_code = 0x7f0b0043;

        private integer() {
        }

    }
}
