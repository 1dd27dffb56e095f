package net.bradalin.android.timeago;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

/**
 * Words for how long ago a moment was, e.g. "5 minutes ago": prefix, the distance, suffix, each
 * from the resources in R. Distances round as: under 45 s seconds, under 90 s a minute, under 45
 * min minutes, under 90 min an hour, under 24 h hours, under 42 h a day, under 30 days days, under
 * 45 days a month, under a year months, under a year and a half a year, then years. Plurals get
 * the count as their argument.
 */
public class TimeAgo {

    private final Resources res;

    public TimeAgo(Context context) {
        this.res = context.getResources();
    }

    public String timeAgo(Date date) {
        // A moment in the future counts as just now.
        double seconds = Math.max(0, System.currentTimeMillis() - date.getTime()) / 1000.0;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        double days = hours / 24;
        double years = days / 365;

        String words;
        if (seconds < 45) {
            words = res.getString(R.string.time_ago_seconds);
        } else if (seconds < 90) {
            words = res.getString(R.string.time_ago_minute);
        } else if (minutes < 45) {
            words = quantity(R.plurals.time_ago_minutes, minutes);
        } else if (minutes < 90) {
            words = res.getString(R.string.time_ago_hour);
        } else if (hours < 24) {
            words = quantity(R.plurals.time_ago_hours, hours);
        } else if (hours < 42) {
            words = res.getString(R.string.time_ago_day);
        } else if (days < 30) {
            words = quantity(R.plurals.time_ago_days, days);
        } else if (days < 45) {
            words = res.getString(R.string.time_ago_month);
        } else if (days < 365) {
            words = quantity(R.plurals.time_ago_months, days / 30);
        } else if (years < 1.5) {
            words = res.getString(R.string.time_ago_year);
        } else {
            words = quantity(R.plurals.time_ago_years, years);
        }

        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { res.getString(R.string.time_ago_prefix), words,
                res.getString(R.string.time_ago_suffix) }) {
            part = part.trim();
            if (part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private String quantity(int id, double value) {
        int n = (int) Math.round(value);
        return res.getQuantityString(id, n, n);
    }
}
