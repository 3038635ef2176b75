package mg.moneka.app;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {}
        public static int ic_launcher_background=2131230871; public static int ic_launcher_foreground=2131230872;
        public static int ic_stat_moneka=2131230882;
        public static int splash=2131230958; }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher=2131623937; public static int ic_launcher_round=2131623940;
        public static int ic_launcher_background=2131623938; public static int ic_launcher_foreground=2131623939; }
    public static final class layout { private layout() {}
        public static int activity_main=2131492895; }
    public static final class color { private color() {}
        public static int ic_launcher_background=2131099747; }
    public static final class style { private style() {}
        public static int AppTheme=2131820555; public static int AppTheme_NoActionBar=2131820557;
        public static int AppTheme_NoActionBarLaunch=2131820558; }
    public static final class string { private string() {}
        public static int app_name=2131755036; public static int title_activity_main=2131755197;
        public static int custom_url_scheme=2131755055; public static int package_name=2131755183; }
    public static final class xml { private xml() {}
        public static int config=2131951616; public static int data_extraction_rules=2131951617; public static int file_paths=2131951618; }
}
