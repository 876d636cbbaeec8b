package com.zenravio.sankuo.qihoo;

public final class R {

    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
    	public static final int app_name_en = 0x7f040000;
    	public static final int app_name_cn = 0x7f040001;
    	public static final int app_name = 0x7f040002; 
        public static final int app_info_card=0x7f040003;
        public static final int app_info_exit=0x7f040004;
        public static final int app_info_y=0x7f040005;
        public static final int app_info_n=0x7f040006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f030001;
        public static final int AppTheme=0x7f030002;
	    public static final int panda0_web_dialog = 0x7f030000;
    }
}
