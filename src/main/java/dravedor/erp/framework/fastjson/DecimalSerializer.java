/*
 * Serializes a BigDecimal as a quoted plain decimal string.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * 用于将BigDecimal属性序列化为字符串类型
 */
public class DecimalSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object value, Object fieldName, Type fieldType, int features)
            throws IOException {
        SerializeWriter out = serializer.getWriter();
        // toPlainString avoids exponent form, so 1E+3 is written as "1000". Its output holds only
        // digits, a sign and a point, so no escaping is needed.
        out.write("\"" + ((BigDecimal) value).toPlainString() + "\"");
    }
}
