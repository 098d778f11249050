package com.belnenex.update;

public final class R {
    public static final class layout {
        public static final int activity_belnenex_test=0x7f030000;
        public static final int activity_belnenex_update=0x7f030001;
    }
    public static final class drawable {
        public static final int ic_belnenex_update=0x7f020007;
        public static final int belnenex_update_bg_content=0x7f020003;
        public static final int belnenex_update_bg_content_normal=0x7f020004;
        public static final int belnenex_update_bg_content_pressed=0x7f020005;
    }
    public static final class id {
        public static final int tv_update_version_info=0x7f0c0000;
        public static final int tv_update_info=0x7f0c0001;
        public static final int cb_update_ignore=0x7f0c0002;
        public static final int tv_update_cancel=0x7f0c0003;
        public static final int tv_update_ok=0x7f0c0004;
    }
    public static final class string {
        public static final int belnenex_update_title=0x7f060007;
        public static final int belnenex_update_version_info=0x7f060008;
        public static final int belnenex_update_ignore=0x7f06000a;
        public static final int belnenex_update_cancel=0x7f06000b;
        public static final int belnenex_update_ok=0x7f06000c;
        public static final int belnenex_update_info=0x7f060009;
        public static final int belnenex_update_install=0x7f06000d;
        public static final int belnenex_update_download_failed=0x7f06000e;
        public static final int belnenex_update_download_success=0x7f06000f;
        public static final int belnenex_update_download_title=0x7f060010;
        public static final int belnenex_update_download_prepare=0x7f060011;
        public static final int belnenex_update_download_progress=0x7f060012;
        public static final int belnenex_update_show_dialog=0x7f060013;
    }
    public static final class color {
        public static final int transparent=0x7f080000;
        public static final int white=0x7f080001;
        public static final int black=0x7f080002;
        public static final int red=0x7f080003;
        public static final int green=0x7f080004;
        public static final int blue=0x7f080005;
        public static final int cyan=0x7f080007;
        public static final int magenta=0x7f080006;
        public static final int yellow=0x7f080008;
        public static final int gray=0x7f080009;
        public static final int dark_gray=0x7f08000a;
        public static final int light_gray=0x7f08000b;
    }
    public static final class style {
        public static final int BelneNexUpdate_CustomDialog=0x7f070003;
    }
    public static final class dimen {
        public static final int belnenex_update_width=0x7f090000;
        public static final int belnenex_update_title_text_size=0x7f090001;
        public static final int belnenex_update_content_text_size=0x7f090002;
        public static final int belnenex_update_margin=0x7f090003;
        public static final int belnenex_update_half_margin=0x7f090004;
        public static final int belnenex_update_check_margin=0x7f090005;
    }
}
