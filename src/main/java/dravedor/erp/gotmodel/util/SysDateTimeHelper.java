/*
 * Represents the empty date-time as a Timestamp subclass set to 1900-01-01 00:00:00. dateTimeNull
 * returns a new instance on each call, and callers can tell it apart from a real value by its
 * type.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Timestamp;

/**
 * 系统日期时间工具，空日期时间以1900-01-01 00:00:00表示
 */
public class SysDateTimeHelper {

    /**
     * Timestamp.valueOf reads the text in the JVM's default time zone, so this millisecond value
     * depends on that zone.
     */
    private static final long DATETIME_NULL_MILLIS = Timestamp.valueOf("1900-01-01 00:00:00").getTime();

    /**
     * 空日期时间，其类型与java.sql.Timestamp区分，便于序列化时输出为空值
     */
    private static class DateTimeNull extends Timestamp {
        private static final long serialVersionUID = 1L;

        DateTimeNull() {
            super(DATETIME_NULL_MILLIS);
        }
    }

    public static Timestamp dateTimeNull() {
        return new DateTimeNull();
    }
}
