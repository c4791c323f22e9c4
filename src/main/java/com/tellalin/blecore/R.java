package com.tellalin.blecore;

public final class  R {
    private R() {}

    public static final class integer {
        public static final int google_play_services_version=0x7f010000;
        private integer() {}
    }

    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int common_google_play_services_unknown_issue=0x7f030001;
        private string() {}
    }

}
