/*
 * Supplies a marker time for empty values, and strips the date and milliseconds from a timestamp.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Time;

/**
 * 系统时间工具，空时间以00:00:00表示
 */
public class SysTimeHelper {

    private static final long TIME_NULL_MILLIS = Time.valueOf("00:00:00").getTime();

    /**
     * 空时间，其类型与java.sql.Time区分，便于序列化时输出为空值
     */
    private static class TimeNull extends Time {
        private static final long serialVersionUID = 1L;

        TimeNull() {
            super(TIME_NULL_MILLIS);
        }
    }

    public static Time timeNull() {
        // Each call returns a new TimeNull, so an empty time is told apart by its type.
        return new TimeNull();
    }

    /**
     * 去掉日期部分和毫秒的时间
     */
    public static Time simpleTime(long millis) {
        // toString gives hh:mm:ss in the default zone; parsing it back drops the milliseconds and
        // resets the date to the epoch day.
        return Time.valueOf(new Time(millis).toString());
    }
}
