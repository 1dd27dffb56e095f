package net.bradalin.android.timeago;

public final class R {
    public static final class string {
        public static final int time_ago_suffix = 0x7f0700d3;
        public static final int time_ago_prefix = 0x7f0700d1;
        public static final int time_ago_seconds = 0x7f0700d2;
        public static final int time_ago_month = 0x7f0700d0;
        public static final int time_ago_hour = 0x7f0700ce;
        public static final int time_ago_year = 0x7f0700d4;
        public static final int time_ago_day = 0x7f0700cd;
        public static final int time_ago_minute = 0x7f0700cf;
    }
    public static final class plurals {
        public static final int time_ago_days = 0x7f0a0000;
        public static final int time_ago_hours = 0x7f0a0001;
        public static final int time_ago_minutes = 0x7f0a0002;
        public static final int time_ago_months = 0x7f0a0003;
        public static final int time_ago_years = 0x7f0a0004;
    }
}
