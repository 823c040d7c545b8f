package org.ralverex.sportygo.wear.general;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time, shown in a time zone: for file names, TCX times and the diary.
 */
public class TimeStamp {
    private long mTime;
    private final TimeZone mZone;

    public TimeStamp(long ms) {
        this(ms, TimeZone.getDefault().getID());
    }

    public TimeStamp(long ms, String zone) {
        mTime = ms;
        mZone = TimeZone.getTimeZone(zone);
    }

    public void now() {
        mTime = System.currentTimeMillis();
    }

    public long getTimeInMillis() {
        return mTime;
    }

    private String format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(zone);
        return format.format(new Date(mTime));
    }

    /** Safe in a file name, and sorting as text in time order. */
    public String getFileName() {
        return format("yyyyMMdd_HHmmss", mZone);
    }

    /** UTC time as xsd:dateTime. */
    public String getISO() {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
    }

    /** Short local date and time. */
    public String getText(Context context) {
        Date date = new Date(mTime);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
