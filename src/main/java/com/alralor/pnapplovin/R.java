package com.alralor.pnapplovin;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int default_web_client_id = 2131886220;
        public static final int facebook_appid = 2131886240;
        public static final int facebook_client_token = 2131886241;
        public static final int facebook_login_protocol_scheme = 2131886242;
        public static final int facebook_provider_authorities = 2131886243;
        public static final int file_provider_authorities = 2131886248;
        public static final int firebase_database_url = 2131886249;
        public static final int gcm_defaultSenderId = 2131886250;
        public static final int gms_appid = 2131886251;
        public static final int google_api_key = 2131886253;
        public static final int google_app_id = 2131886254;
        public static final int google_crash_reporting_api_key = 2131886255;
        public static final int google_storage_bucket = 2131886256;
        public static final int pn_applovin_sdk_key = 2131886303;
        public static final int pn_gad_application_id = 2131886305;
        public static final int alralor_qq_scheme = 2131886308;
        public static final int project_id = 2131886309;
    }
}
