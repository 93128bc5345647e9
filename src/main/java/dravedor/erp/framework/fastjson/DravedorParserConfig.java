/*
 * A parser configuration that sends every Object-typed target to one shared
 * DravedorObjectDeserializer and leaves all other types to the fastjson defaults.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * 
 * @see ParserConfig
 */
public class DravedorParserConfig extends ParserConfig {

  private DravedorObjectDeserializer objectDeserializer = new DravedorObjectDeserializer();

  @Override
  public ObjectDeserializer getDeserializer(Class<?> clazz, Type type) {
    // Both lookup overloads are overridden so the redirect applies whichever form fastjson calls.
    if (clazz == Object.class) {
      return objectDeserializer;
    }
    return super.getDeserializer(clazz, type);
  }

  @Override
  public ObjectDeserializer getDeserializer(Type type) {
    if (type == Object.class) {
      return objectDeserializer;
    }
    return super.getDeserializer(type);
  }
}
