/*
 * Converts Unix seconds to formatted strings, finds the first and last second of a yyyy-MM-dd day,
 * rewrites UTC ISO text in local time and reports the device's time-zone offset. Each method
 * builds its own SimpleDateFormat, and local results use the default time zone.
 */
package app.media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Takes seconds; multiplying by 1000 gives the Date's milliseconds, as in the other long
     * overloads.
     */
    public static String formatDate(long time){
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    public static String formatFileStamp(long time){
        Date date = new Date(time * 1000);
        // The pattern starts with an underscore and uses only underscores between fields, with no
        // spaces or colons.
        SimpleDateFormat format = new SimpleDateFormat("_yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
        return format.format(date);
    }

    public static String formatDateTime(long time){
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(date);
    }

    public static String formatTime(long time){
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    public static String formatDate(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * An unparseable string leaves the calendar at the current time, giving the end of today. The
     * 999 milliseconds are dropped by the division, so the result is the seconds value of
     * 23:59:59.
     */
    public static long getEndOfDayTime(String date){
        Calendar calendar = Calendar.getInstance();
        Date d = DateUtils.parseDate(date);
        if(d != null){
            calendar.setTime(d);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Returns {start, end} in seconds; on a 24-hour day, end minus start is 86399.
     */
    public static long[] getDayRange(String date){
        long[] time = new long[2];
        time[0] = getStartOfDayTime(date);
        time[1] = getEndOfDayTime(date);
        return time;
    }

    public static long getStartOfDayTime(String date){
        Calendar calendar = Calendar.getInstance();
        Date d = DateUtils.parseDate(date);
        if(d != null){
            calendar.setTime(d);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Parses only text whose fraction is literally .000 followed by Z, reads it as UTC and prints
     * it in the default zone; a parse failure returns an empty string.
     */
    public static String toLocalDateTime(String dateTime){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(dateTime);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    //上N天起始时间
    public static long getStartOfDaysAgo(int diff){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");;
        Date date = new Date();
        // Steps back whole 24-hour blocks from now; the long literal makes the millisecond product
        // long.
        long millis = date.getTime() - diff * 24 * 3600000L;
        Date date1 = new Date(millis);
        return getStartOfDayTime(sdf.format(date1));
    }

    //N天前的日期
    public static String getDateDaysAgo(int diff){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");;
        Date date = new Date();
        long millis = date.getTime() - diff * 24 * 3600000L;
        Date date1 = new Date(millis);
        return sdf.format(date1);
    }

    /**
     * 获取当前时区与GMT时区的差值
     * @return format:[+08:00]
     */
    public static String getTimeZoneOffsetString(){
        // The calendar's GMT zone does not change the output, because the formatter uses the
        // default zone; "Z" gives text such as +0530, which is split into +05:30.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
        String dateStr = simpleDateFormat.format(cal.getTime());
        return dateStr.substring(0,3) + ":" + dateStr.substring(3,5);
    }

    public static int getTimeZoneOffsetMinutes(){
        TimeZone timeZone = new GregorianCalendar().getTimeZone();
        // Offset at the current instant, daylight saving included: 19800000 ms / 1000 / 60 = 330
        // minutes.
        int timeStamp = timeZone.getOffset(System.currentTimeMillis()) / 1000 / 60;
        return timeStamp;
    }

    public static String getToday(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return format.format(date);
    }

    /**
     * Returns null on bad input; the day-boundary methods then use the current day.
     */
    public static Date parseDate(String text){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
