package com.branevio.watr;

public final class R {
    public static final class string { public static final int app_name = 0x7f040000;
        public static final int exo_download_completed = 0x7f040001;
        public static final int exo_download_description = 0x7f040002;
        public static final int exo_download_downloading = 0x7f040003;
        public static final int exo_download_failed = 0x7f040004;
        public static final int exo_download_notification_channel_name = 0x7f040005;
        public static final int exo_download_paused = 0x7f040006;
        public static final int exo_download_paused_for_network = 0x7f040007;
        public static final int exo_download_paused_for_wifi = 0x7f040008;
        public static final int exo_download_removing = 0x7f040009; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_fg = 0x7f030001; }
    public static final class drawable { public static final int ic_next_watr = 0x7f020000;
        public static final int ic_pause_watr = 0x7f020001;
        public static final int ic_prev_watr = 0x7f020002;
        public static final int ic_stat = 0x7f020003;
        public static final int ic_stat_watr = 0x7f020004; }
    public static final class style { public static final int AppTheme = 0x7f050000; }
    public static final class color { public static final int watr_bg = 0x7f010000; }
}
