/*
 * Formats and parses dates through one SimpleDateFormat per thread, switching it to a fixed
 * pattern before each use, and supplies today's date and the current time of day as SQL values.
 * The ThreadLocal matters because SimpleDateFormat keeps mutable state, so a shared instance could
 * mix patterns between threads.
 */
package dravedor.erp.framework.logging.utils;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * 时间工具类
 */
public final class DateTimeUtils {

    /**
     * Created with the default pattern, locale and time zone; each format or parse call applies
     * its own pattern first, so the initial pattern is never relied on.
     */
    private static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(SimpleDateFormat::new);
    
    /**
     * 格式化为毫秒精确到毫秒
     * @param date
     * @return yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String formatToMillisecond(Date date) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        return formatWithPattern(pattern, date);
    }
    
    /**
     * 格式化为毫秒精确到秒
     * @param date
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String formatToDateTime(Date date) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        return formatWithPattern(pattern, date);
    }
    
    /**
     * 格式化为毫秒精确到天
     * @param date
     * @return yyyy-MM-dd
     */
    public static String formatToDate(Date date) {
        String pattern = "yyyy-MM-dd";
        return formatWithPattern(pattern, date);
    }
    
    /**
     * 格式化为毫秒时间
     * @param date
     * @return HH:mm:ss
     */
    public static String formatToTime(Date date) {
        String pattern = "HH:mm:ss";
        return formatWithPattern(pattern, date);
    }
    
    /**
     * 格式化时间
     */
    private static String formatWithPattern(String pattern, Date date){
        // The pattern must be reapplied on every call because the same per-thread instance serves
        // all four format methods and the parser.
        formatter.get().applyPattern(pattern);
        return formatter.get().format(date);
    }
    
    /**
     * 获取当前日期
     */
    public static java.sql.Date currentDate(){
        long timeMillis = System.currentTimeMillis();
        // Truncation to the day uses the default time zone, so the result is local midnight of the
        // current day.
        return new java.sql.Date(DateUtils.truncate(new Date(timeMillis), Calendar.DATE).getTime());
    }

    /**
     * 获取当前时间
     */
    public static Time currentTime(){
        long timeMillis = System.currentTimeMillis();
        // The remainder counts from midnight UTC: 90,000,000 % 86,400,000 = 3,600,000, which is
        // 01:00:00 UTC, and Time then renders it in the default zone.
        return new Time(timeMillis % DateUtils.MILLIS_PER_DAY);
    }
    
    /**
     * 解析毫秒精确到毫秒的时间字符串为Date类型
     * @param dateTime yyyy-MM-dd HH:mm:ss.SSS
     */
    public static Date parseForMillisecond(String dateTime) throws ParseException{
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        return parseWithPattern(pattern, dateTime);
    }
    
    /**
     * 按指定格式解析时间字符串为Date类型
     */
    private static Date parseWithPattern(String pattern, String dateTime) throws ParseException{
        formatter.get().applyPattern(pattern);
        // Throws ParseException when the text does not match; SimpleDateFormat is lenient by
        // default, so out-of-range fields roll over instead of failing.
        return formatter.get().parse(dateTime);
    }
}
