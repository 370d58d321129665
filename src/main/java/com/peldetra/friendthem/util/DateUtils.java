package com.peldetra.friendthem.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date formatting helpers. Not to be confused with android.text.format.DateUtils.
 */
public final class DateUtils {

    private static final String TAG = DateUtils.class.getSimpleName();

    /**
     * ISO 8601 in UTC, the form the server takes for "last_updated_at".
     */
    private static final String LAST_UPDATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Older dates than this are shown as a day and month instead of a relative time.
     */
    private static final long MAX_RELATIVE_DAYS = 7;

    private DateUtils() {
    }

    /**
     * Formats date with pattern in English; a null date gives null.
     */
    public static String parseDateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /**
     * Parses text with pattern and returns epoch milliseconds. Null, empty or unparseable text
     * gives 0.
     */
    public static long parseStringToTime(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            Date date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
            return date != null ? date.getTime() : 0;
        } catch (ParseException e) {
            Log.e(TAG, "parseStringToTime " + text, e);
            return 0;
        }
    }

    /**
     * The time of the last nearby sync, e.g. "2016-03-01T12:30:00Z".
     */
    public static String lastUpdateDateToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(LAST_UPDATE_PATTERN, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * How long ago date was, in the short form feeds use: "now", "5m", "3h", "2d"; from a week on
     * the day and month, e.g. "12 Mar". A date in the future reads as "now".
     */
    public static String getDateDifference(Date date) {
        long difference = System.currentTimeMillis() - date.getTime();
        if (difference < TimeUnit.MINUTES.toMillis(1)) {
            return "now";
        }
        if (difference < TimeUnit.HOURS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toMinutes(difference) + "m";
        }
        if (difference < TimeUnit.DAYS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toHours(difference) + "h";
        }
        if (difference < TimeUnit.DAYS.toMillis(MAX_RELATIVE_DAYS)) {
            return TimeUnit.MILLISECONDS.toDays(difference) + "d";
        }
        return new SimpleDateFormat("d MMM", Locale.ENGLISH).format(date);
    }
}
