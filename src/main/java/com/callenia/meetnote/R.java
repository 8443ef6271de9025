package com.callenia.meetnote;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_mic = 2130968582;
        public static int ic_stop = 2130968583;
        public static int widget_bg = 2130968597;
        public static int widget_knob_blue = 2130968598;
        public static int widget_knob_red = 2130968599;
    }

    public static final class id {
        private id() {}

        public static int widget_icon = 2131034199;
        public static int widget_knob = 2131034200;
        public static int widget_root = 2131034201;
        public static int widget_state = 2131034202;
        public static int widget_timer = 2131034203;
    }

    public static final class layout {
        private layout() {}

        public static int widget_record = 2131165193;
        public static int widget_record_small = 2131165194;
        public static int widget_record_wide = 2131165195;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
        public static int widget_desc = 2131296343;
        public static int widget_label = 2131296344;
        public static int widget_small_desc = 2131296345;
        public static int widget_wide_desc = 2131296346;
    }

    public static final class style {
        private style() {}

        public static int Theme_MeetNote = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int record_widget_info = 2131492864;
        public static int record_widget_small_info = 2131492865;
        public static int record_widget_wide_info = 2131492866;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
    }
}
