package com.taldanix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int cp_cream = 2131034162;
        public static int ic_launcher_background = 2131034173;

        private color() {}
    }

    public static final class drawable {
        public static int cal_today = 2131165278;
        public static int cal_today_dusk = 2131165279;
        public static int capture_chip_bg = 2131165280;
        public static int capture_chip_bg_dusk = 2131165281;
        public static int capture_close_bg = 2131165282;
        public static int capture_close_bg_dusk = 2131165283;
        public static int capture_field_bg = 2131165284;
        public static int capture_field_bg_dusk = 2131165285;
        public static int capture_mic_bg = 2131165286;
        public static int capture_mic_bg_dusk = 2131165287;
        public static int capture_mic_on_bg = 2131165288;
        public static int capture_mic_on_bg_dusk = 2131165289;
        public static int capture_sheet_bg = 2131165290;
        public static int capture_sheet_bg_dusk = 2131165291;
        public static int float_dot_bg = 2131165294;
        public static int float_dot_bg_dusk = 2131165295;
        public static int ic_bolt = 2131165296;
        public static int ic_bolt_brand = 2131165297;
        public static int ic_bolt_dawn = 2131165298;
        public static int ic_bolt_dawn_s = 2131165299;
        public static int ic_bolt_dusk = 2131165300;
        public static int ic_bolt_dusk_s = 2131165301;
        public static int ic_check_off = 2131165308;
        public static int ic_check_off_dusk = 2131165309;
        public static int ic_check_on = 2131165310;
        public static int ic_close = 2131165311;
        public static int ic_cp_bell = 2131165312;
        public static int ic_cp_bell_off = 2131165313;
        public static int ic_cp_calendar = 2131165314;
        public static int ic_cp_clock = 2131165315;
        public static int ic_cp_project = 2131165316;
        public static int ic_launcher_background = 2131165317;
        public static int ic_launcher_foreground = 2131165318;
        public static int ic_mic = 2131165319;
        public static int ic_stat_taldanix = 2131165320;
        public static int splash = 2131165336;
        public static int widget_badge = 2131165340;
        public static int widget_badge_dusk = 2131165341;
        public static int widget_bg = 2131165342;
        public static int widget_bg_dusk = 2131165343;
        public static int widget_btn = 2131165344;
        public static int widget_btn_dusk = 2131165345;
        public static int widget_capture_bg = 2131165346;
        public static int widget_capture_bg_dusk = 2131165347;

        private drawable() {}
    }

    public static final class id {
        public static int add = 2131230778;
        public static int body = 2131230785;
        public static int c0 = 2131230793;
        public static int c1 = 2131230794;
        public static int c10 = 2131230795;
        public static int c11 = 2131230796;
        public static int c12 = 2131230797;
        public static int c13 = 2131230798;
        public static int c14 = 2131230799;
        public static int c15 = 2131230800;
        public static int c16 = 2131230801;
        public static int c17 = 2131230802;
        public static int c18 = 2131230803;
        public static int c19 = 2131230804;
        public static int c2 = 2131230805;
        public static int c20 = 2131230806;
        public static int c21 = 2131230807;
        public static int c22 = 2131230808;
        public static int c23 = 2131230809;
        public static int c24 = 2131230810;
        public static int c25 = 2131230811;
        public static int c26 = 2131230812;
        public static int c27 = 2131230813;
        public static int c28 = 2131230814;
        public static int c29 = 2131230815;
        public static int c3 = 2131230816;
        public static int c30 = 2131230817;
        public static int c31 = 2131230818;
        public static int c32 = 2131230819;
        public static int c33 = 2131230820;
        public static int c34 = 2131230821;
        public static int c35 = 2131230822;
        public static int c36 = 2131230823;
        public static int c37 = 2131230824;
        public static int c38 = 2131230825;
        public static int c39 = 2131230826;
        public static int c4 = 2131230827;
        public static int c40 = 2131230828;
        public static int c41 = 2131230829;
        public static int c5 = 2131230830;
        public static int c6 = 2131230831;
        public static int c7 = 2131230832;
        public static int c8 = 2131230833;
        public static int c9 = 2131230834;
        public static int cal_capture = 2131230835;
        public static int cal_grid = 2131230836;
        public static int cal_month = 2131230837;
        public static int cal_next = 2131230838;
        public static int cal_prev = 2131230839;
        public static int cal_title = 2131230840;
        public static int cal_year = 2131230841;
        public static int capture = 2131230842;
        public static int capture_root = 2131230843;
        public static int chip_clear = 2131230849;
        public static int chip_date = 2131230850;
        public static int chip_project = 2131230851;
        public static int chip_remind = 2131230852;
        public static int chip_time = 2131230853;
        public static int chk1 = 2131230854;
        public static int chk2 = 2131230855;
        public static int chk3 = 2131230856;
        public static int chk4 = 2131230857;
        public static int chk5 = 2131230858;
        public static int chk6 = 2131230859;
        public static int close = 2131230863;
        public static int count = 2131230867;
        public static int day = 2131230870;
        public static int day_num = 2131230871;
        public static int day_sub = 2131230872;
        public static int day_title = 2131230873;
        public static int delete = 2131230876;
        public static int empty = 2131230881;
        public static int hint = 2131230892;
        public static int input = 2131230900;
        public static int list = 2131230905;
        public static int mic = 2131230909;
        public static int more = 2131230911;
        public static int open_app = 2131230921;
        public static int row1 = 2131230930;
        public static int row2 = 2131230931;
        public static int row3 = 2131230932;
        public static int row4 = 2131230933;
        public static int row5 = 2131230934;
        public static int row6 = 2131230935;
        public static int rowbox1 = 2131230936;
        public static int rowbox2 = 2131230937;
        public static int rowbox3 = 2131230938;
        public static int rowbox4 = 2131230939;
        public static int rowbox5 = 2131230940;
        public static int rowbox6 = 2131230941;
        public static int save = 2131230942;
        public static int scrim = 2131230944;
        public static int scroll = 2131230945;
        public static int sheet = 2131230960;
        public static int sheet_scroll = 2131230961;
        public static int sheet_title = 2131230962;
        public static int subtitle = 2131230977;
        public static int title = 2131231000;
        public static int w0 = 2131231015;
        public static int w1 = 2131231016;
        public static int w2 = 2131231017;
        public static int w3 = 2131231018;
        public static int w4 = 2131231019;
        public static int w5 = 2131231020;
        public static int when_row = 2131231022;
        public static int when_row2 = 2131231023;

        private id() {}
    }

    public static final class layout {
        public static int activity_capture = 2131427356;
        public static int activity_capture_dusk = 2131427357;
        public static int activity_day = 2131427358;
        public static int activity_main = 2131427359;
        public static int widget_calendar = 2131427378;
        public static int widget_calendar_dusk = 2131427379;
        public static int widget_capture = 2131427380;
        public static int widget_capture_dusk = 2131427381;
        public static int widget_today = 2131427382;
        public static int widget_today_dusk = 2131427383;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        public static int ic_launcher_round = 2131492868;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558437;
        public static int float_channel = 2131558441;
        public static int float_hide = 2131558442;
        public static int float_text = 2131558443;
        public static int float_title = 2131558444;
        public static int package_name = 2131558446;
        public static int shortcut_capture = 2131558448;
        public static int tile_capture = 2131558450;
        public static int title_activity_main = 2131558451;
        public static int widget_calendar_desc = 2131558452;
        public static int widget_calendar_name = 2131558453;
        public static int widget_capture_desc = 2131558454;
        public static int widget_capture_name = 2131558455;
        public static int widget_today_desc = 2131558456;
        public static int widget_today_name = 2131558457;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int CalCell = 2131624107;
        public static int CalCell_Dusk = 2131624108;
        public static int CalNav = 2131624109;
        public static int CalNav_Dusk = 2131624110;
        public static int CalWeekday = 2131624111;
        public static int CalWeekday_Dusk = 2131624112;
        public static int CaptureDialog = 2131624113;
        public static int CaptureDialog_Dusk = 2131624114;
        public static int CaptureTheme = 2131624115;
        public static int WidgetCheck = 2131624309;
        public static int WidgetCheck_Dusk = 2131624310;
        public static int WidgetRow = 2131624311;
        public static int WidgetRowBox = 2131624313;
        public static int WidgetRow_Dusk = 2131624312;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int shortcuts = 2131755012;
        public static int widget_calendar_info = 2131755013;
        public static int widget_capture_info = 2131755014;
        public static int widget_today_info = 2131755015;

        private xml() {}
    }
}
