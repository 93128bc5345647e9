/*
 * Converts between client strings and typed values. Blank input becomes the type's empty value: 0
 * for longs and enums, BigDecimal.ZERO for decimals, and the SysDateHelper or SysTimeHelper null
 * value for dates and times. Non-blank text is trimmed, and malformed text fails with the parser's
 * exception.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

/**
 * 客户端字符串与各数据类型值之间的转换，空字符串转换为对应类型的空值
 */
public class DataTypeHelper {

    public static String castToString(DravedorDataType dataType, Object value) {
        if (value == null) {
            return "";
        }
        // Date values, including java.sql subclasses, are formatted by data type; for example,
        // TypeDate uses yyyy-MM-dd. A date under any other type falls back to toString. A new
        // formatter is made on each call because SimpleDateFormat is not thread-safe.
        if (value instanceof java.util.Date) {
            if (dataType == DravedorDataType.TypeDate) {
                return new SimpleDateFormat("yyyy-MM-dd").format(value);
            } else if (dataType == DravedorDataType.TypeTime) {
                return new SimpleDateFormat("HH:mm:ss").format(value);
            } else if (dataType == DravedorDataType.TypeDateTime) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            }
        }
        return value.toString();
    }

    public static Long castLong(String value) {
        if (StringUtils.isBlank(value)) {
            return 0L;
        }
        return Long.valueOf(value.trim());
    }

    public static BigDecimal castDecimal(String value) {
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.trim());
    }

    public static Boolean castBoolean(String value) {
        // Null or blank input becomes false. Only true, in any letter case, gives true.
        return Boolean.valueOf(StringUtils.trim(value));
    }

    public static Date castDate(String value) {
        if (StringUtils.isBlank(value)) {
            return SysDateHelper.dateNull();
        }
        return Date.valueOf(value.trim());
    }

    public static Time castTime(String value) {
        if (StringUtils.isBlank(value)) {
            return SysTimeHelper.timeNull();
        }
        return Time.valueOf(value.trim());
    }

    /**
     * 枚举值转换为枚举项的整数值
     */
    public static Integer castEnum(String value) {
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        return Integer.valueOf(value.trim());
    }
}
