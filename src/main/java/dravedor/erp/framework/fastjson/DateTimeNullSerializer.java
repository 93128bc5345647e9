/*
 * A fastjson serializer that ignores the value and writes a JSON null.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 用于将空日期、空时间、空日期时间序列化为null
 */
public class DateTimeNullSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object value, Object fieldName, Type fieldType, int features)
            throws IOException {
        // Writes null whatever the value, so it suits only fields whose values should always
        // appear as null.
        serializer.getWriter().writeNull();
    }
}
