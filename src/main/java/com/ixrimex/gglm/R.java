package com.ixrimex.gglm;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f030000;
        public static int calculation_error = 0x7f030001;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f040000;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 0x7f01001f;

        public static int garden_rose = 0x7f01001d;
        public static int garden_tulip = 0x7f01001e;
        public static int garden_iris = 0x7f01001c;
        public static int garden_floral_backdrop = 0x7f010000;
        public static int garden_flower_01 = 0x7f010001;
        public static int garden_flower_03 = 0x7f010002;
        public static int garden_flower_04 = 0x7f010003;
        public static int garden_flower_05 = 0x7f010004;
        public static int garden_flower_06 = 0x7f010005;
        public static int garden_flower_07 = 0x7f010006;
        public static int garden_flower_08 = 0x7f010007;
        public static int garden_flower_09 = 0x7f010008;
        public static int garden_flower_10 = 0x7f010009;
        public static int garden_flower_11 = 0x7f01000a;
        public static int garden_flower_12 = 0x7f01000b;
        public static int garden_flower_13 = 0x7f01000c;
        public static int garden_flower_14 = 0x7f01000d;
        public static int garden_flower_15 = 0x7f01000e;
        public static int garden_flower_16 = 0x7f01000f;
        public static int garden_flower_17 = 0x7f010010;
        public static int garden_flower_18 = 0x7f010011;
        public static int garden_flower_19 = 0x7f010012;
        public static int garden_flower_20 = 0x7f010013;
        public static int garden_flower_21 = 0x7f010014;
        public static int garden_flower_22 = 0x7f010015;
        public static int garden_flower_23 = 0x7f010016;
        public static int garden_flower_24 = 0x7f010017;
        public static int garden_flower_25 = 0x7f010018;
        public static int garden_flower_26 = 0x7f010019;
        public static int garden_flower_28 = 0x7f01001a;
        public static int garden_flower_30 = 0x7f01001b;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020002;
        public static int ic_launcher_foreground = 0x7f020001;
    }
}
