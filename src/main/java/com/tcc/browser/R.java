package com.tcc.browser;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {
        }

        public static int ic_an_danh = 2130968597;

        public static int ic_cai_dat = 2130968598;

        public static int ic_chep = 2130968599;

        public static int ic_dau_trang = 2130968600;

        public static int ic_hop = 2130968601;

        public static int ic_lich_su = 2130968602;

        public static int ic_lui = 2130968603;

        public static int ic_mat_khau = 2130968604;

        public static int ic_mic = 2130968605;

        public static int ic_sao = 2130968606;

        public static int ic_sao_day = 2130968607;

        public static int ic_tai_ve = 2130968608;

        public static int ic_tcc = 2130968609;

        public static int ic_the = 2130968610;

        public static int ic_tim = 2130968611;

        public static int ic_vao = 2130968612;

        public static int ic_vi = 2130968613;

        public static int ic_xoa = 2130968614;
    }

    public static final class string {

        private string() {
        }

        public static int gcm_defaultSenderId = 2131296275;

        public static int google_api_key = 2131296276;

        public static int google_app_id = 2131296277;

        public static int google_crash_reporting_api_key = 2131296278;

        public static int google_storage_bucket = 2131296279;

        public static int project_id = 2131296280;
    }

    public static final class xml {

        private xml() {
        }

        public static int mang = 2131492864;
    }
}
