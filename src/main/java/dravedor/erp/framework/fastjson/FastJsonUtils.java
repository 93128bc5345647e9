/*
 * Holds one shared parser config and one shared serialize config, both built once in the static
 * block, and exposes parse and serialize helpers that use them.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public final class FastJsonUtils {

  private static final DravedorParserConfig parserConfig = new DravedorParserConfig();
  private static final SerializeConfig serializeConfig = new SerializeConfig();

  static {
    // Turns off bytecode-generated serializers, so fastjson uses its reflection-based ones.
    serializeConfig.setAsmEnable(false);
    serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
    serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
    // Timestamps are written to whole seconds, because this pattern drops milliseconds.
    serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
    serializeConfig.put(BigDecimal.class, new DecimalSerializer());

    // 用于处理空日期空值
    serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
    serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
    serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
  }

  public static <T> T parseObject(String jsonText, Class<T> type) {
    return JSONObject.parseObject(jsonText, type, parserConfig, new Feature[0]);
  }

  public static String toJSONString(Object object) {
    // With circular reference detection off, an object reached twice is written in full each time,
    // and null properties are written as null rather than omitted.
    SerializerFeature[] features = new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect,  SerializerFeature.WriteMapNullValue};
    return JSONObject.toJSONString(object, serializeConfig, features);
  }

  public static String toJSONString(Object object, SerializeFilter[] serializeFilters) {
    // No features are passed here, so null properties are omitted and reference detection stays
    // on, unlike the single-argument form.
    return JSONObject.toJSONString(object, serializeConfig, serializeFilters, new SerializerFeature[0]);
  }
}
