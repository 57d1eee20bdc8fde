package com.dorritix.realcompose;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int libs_real_compose_dorritix_orange = 2131099759;
    }

    public static final class drawable {
        private drawable() { }

        public static int libs_real_compose_arc_button_guide = 2131230914;

        public static int libs_real_compose_navigator_button_guide = 2131230915;

        public static int libs_real_compose_vuzix_button_guide = 2131230916;
    }

    public static final class string {
        private string() { }

        public static int libs_real_compose_allow_permissions = 2131755213;

        public static int libs_real_compose_arc_2 = 2131755214;

        public static int libs_real_compose_arc_3 = 2131755215;

        public static int libs_real_compose_copied_to_clipboard_format = 2131755216;

        public static int libs_real_compose_navigator_500 = 2131755217;

        public static int libs_real_compose_navigator_520 = 2131755218;

        public static int libs_real_compose_navigator_z1 = 2131755219;

        public static int libs_real_compose_other = 2131755220;

        public static int libs_real_compose_permissions_explanation = 2131755221;

        public static int libs_real_compose_permissions_required = 2131755222;

        public static int libs_real_compose_request_permissions = 2131755223;

        public static int libs_real_compose_rokid_glasses = 2131755224;

        public static int libs_real_compose_vuzix_m400 = 2131755225;
    }
}
