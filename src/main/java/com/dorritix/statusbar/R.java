package com.dorritix.statusbar;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int libs_status_bar_icon = 2131099760;

        public static int libs_status_bar_text = 2131099761;
    }

    public static final class dimen {
        private dimen() { }

        public static int libs_status_bar_battery_icon_size = 2131165344;

        public static int libs_status_bar_bluetooth_icon_size = 2131165345;

        public static int libs_status_bar_controls_title_margin_top = 2131165346;

        public static int libs_status_bar_home_status_margin_top = 2131165347;

        public static int libs_status_bar_options_dialog_status_margin_between = 2131165348;

        public static int libs_status_bar_options_dialog_status_margin_end = 2131165349;

        public static int libs_status_bar_options_dialog_status_margin_start = 2131165350;

        public static int libs_status_bar_options_dialog_status_margin_top = 2131165351;

        public static int libs_status_bar_status_battery_margin_end = 2131165352;

        public static int libs_status_bar_status_bluetooth_margin_start = 2131165353;

        public static int libs_status_bar_status_icon_size = 2131165354;

        public static int libs_status_bar_status_text_size = 2131165355;

        public static int libs_status_bar_status_time_margin_horizontal = 2131165356;

        public static int libs_status_bar_title_text_size = 2131165357;

        public static int libs_status_bar_wifi_icon_size = 2131165358;
    }

    public static final class drawable {
        private drawable() { }

        public static int libs_status_bar_ic_4g_connected = 2131230917;

        public static int libs_status_bar_ic_battery_0 = 2131230918;

        public static int libs_status_bar_ic_battery_10 = 2131230919;

        public static int libs_status_bar_ic_battery_100 = 2131230920;

        public static int libs_status_bar_ic_battery_20 = 2131230921;

        public static int libs_status_bar_ic_battery_35 = 2131230922;

        public static int libs_status_bar_ic_battery_60 = 2131230923;

        public static int libs_status_bar_ic_battery_75 = 2131230924;

        public static int libs_status_bar_ic_battery_90 = 2131230925;

        public static int libs_status_bar_ic_battery_charging = 2131230926;

        public static int libs_status_bar_ic_bluetooth_connected = 2131230927;

        public static int libs_status_bar_ic_bluetooth_off = 2131230928;

        public static int libs_status_bar_ic_bluetooth_on = 2131230929;

        public static int libs_status_bar_ic_bluetooth_searching = 2131230930;

        public static int libs_status_bar_ic_wifi_1 = 2131230931;

        public static int libs_status_bar_ic_wifi_2 = 2131230932;

        public static int libs_status_bar_ic_wifi_3 = 2131230933;

        public static int libs_status_bar_ic_wifi_connected_no_internet = 2131230934;

        public static int libs_status_bar_ic_wifi_off = 2131230935;
    }

    public static final class id {
        private id() { }

        public static int batteryIcon = 2131296347;

        public static int batteryPercentage = 2131296348;

        public static int bluetoothIcon = 2131296352;

        public static int status_layout = 2131296678;

        public static int time = 2131296716;

        public static int wifiIcon = 2131296752;
    }

    public static final class layout {
        private layout() { }

        public static int libs_status_bar_status_bar = 2131492913;
    }
}
