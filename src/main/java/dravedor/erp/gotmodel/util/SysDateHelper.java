/*
 * Supplies a marker date for empty values, and strips the time of day from a timestamp.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Date;

/**
 * 系统日期工具，空日期以1900-01-01表示
 */
public class SysDateHelper {

    private static final long DATE_NULL_MILLIS = Date.valueOf("1900-01-01").getTime();

    /**
     * 空日期，其类型与java.sql.Date区分，便于序列化时输出为空值
     */
    private static class DateNull extends Date {
        private static final long serialVersionUID = 1L;

        DateNull() {
            super(DATE_NULL_MILLIS);
        }
    }

    public static Date dateNull() {
        // Each call returns a new DateNull, so callers can recognise an empty date by its type.
        return new DateNull();
    }

    /**
     * 去掉时间部分的日期
     */
    public static Date simpleDate(long millis) {
        // toString formats the date in the default zone and valueOf parses it back, giving that
        // day's local midnight.
        return Date.valueOf(new Date(millis).toString());
    }
}
