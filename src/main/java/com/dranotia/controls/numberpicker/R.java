package com.dranotia.controls.numberpicker;

public final class R {
    public static final class drawable {
        public static final int ic_action_search=0x7f02002a;
        public static final int ic_launcher=0x7f02002b;
        public static final int ic_menu_refresh=0x7f02002c;
        public static final int timepicker_down_btn=0x7f020052;
        public static final int timepicker_down_disabled=0x7f020053;
        public static final int timepicker_down_disabled_focused=0x7f020054;
        public static final int timepicker_down_normal=0x7f020055;
        public static final int timepicker_down_pressed=0x7f020056;
        public static final int timepicker_down_selected=0x7f020057;
        public static final int timepicker_input=0x7f020058;
        public static final int timepicker_input_disabled=0x7f020059;
        public static final int timepicker_input_normal=0x7f02005a;
        public static final int timepicker_input_pressed=0x7f02005b;
        public static final int timepicker_input_selected=0x7f02005c;
        public static final int timepicker_up_btn=0x7f02005d;
        public static final int timepicker_up_disabled=0x7f02005e;
        public static final int timepicker_up_disabled_focused=0x7f02005f;
        public static final int timepicker_up_normal=0x7f020060;
        public static final int timepicker_up_pressed=0x7f020061;
        public static final int timepicker_up_selected=0x7f020062;
    }
    public static final class id {
        public static final int decrement=0x7f0d0038;
        public static final int increment=0x7f0d0036;
        public static final int menu_settings=0x7f0d0070;
        public static final int pref_num_picker=0x7f0d0039;
        public static final int timepicker_input=0x7f0d0037;
    }
    public static final class layout {
        public static final int main=0x7f030004;
        public static final int number_picker=0x7f03000a;
        public static final int number_picker_pref=0x7f03000b;
    }
    public static final class menu {
        public static final int main=0x7f0c0001;
    }
    public static final class string {
        public static final int app_name=0x7f07001a;
        public static final int hello_world=0x7f07001b;
        public static final int menu_settings=0x7f07001c;
        public static final int title_activity_main=0x7f07001d;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
    }
}
