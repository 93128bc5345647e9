/*
 * Deserializes JSON into Object-typed targets, taking a class name from the payload to choose the
 * concrete type before handing over to JavaObjectDeserializer. The name comes from a leading "0"
 * field naming a java.util class, or from a remoteClass field. Map or HashMap switches to map
 * parsing. The lexer's private position fields are read and rewritten by reflection so the parent
 * parser finds the lexer in the state it expects.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexerBase;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.JavaObjectDeserializer;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import dravedor.erp.framework.core.LayerAppClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @see com.alibaba.fastjson.parser.deserializer.JavaObjectDeserializer
 */
public class DravedorObjectDeserializer extends JavaObjectDeserializer {

  /**
   * The Map<String, Object> target used whenever the payload names Map or HashMap.
   */
  private static final ParameterizedType mapType = new ParameterizedTypeImpl(new Type[]{String.class, Object.class}, null, Map.class);

  @Override
  @SuppressWarnings("unchecked")
  public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
    JSONLexerBase lexer = (JSONLexerBase) parser.lexer;
    lexer.skipWhitespace();

    final String field = "\"remoteClass\":";
    int bp = -1;
    char ch = ' ';
    if (lexer instanceof JSONLexerBase) {
      try {
        // Saves the lexer position and current char. If they cannot be read, bp stays -1 and the
        // rewind below is skipped.
        bp = (int) readLexerField("bp", lexer);
        ch = (char) readLexerField("ch", lexer);
      } catch (Exception e) {
        // ignore
      }
    }

    // 处理第一种情况，即json map转成object类型需要把type转成map
    if (lexer.matchField("\"0\":".toCharArray())) {
      try {
        String remoteClass = lexer.stringVal();
        if (StringUtils.isNotBlank(remoteClass) && remoteClass.startsWith("java.util.")) {
          if (Map.class.getName().equals(remoteClass) || HashMap.class.getName().equals(remoteClass)) {
            lexer.setToken(JSONToken.LBRACE);
            return (T) MapDeserializer.instance.deserialze(parser, mapType, fieldName);
          }
          // A java.util name other than Map or HashMap is loaded and replaces the target type, and
          // the lexer moves past the value.
          type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
          lexer.nextToken();
        } else if(bp != -1) {
          writeLexerField("bp", bp, lexer);
          writeLexerField("ch", ch, lexer);
          lexer.setToken(JSONToken.LBRACE);
        }
      } catch (Exception e) {
        throw e instanceof JSONException ? (JSONException) e : new JSONException("remoteClass解析失败：" + e.getMessage(), e);
      }
    }

    // 处理序列化上传的情况
    if (lexer.matchField(field.toCharArray())) {
      try {
        String remoteClass = lexer.stringVal();
        if (StringUtils.isNotBlank(remoteClass)) {
          if (Map.class.getName().equals(remoteClass) || HashMap.class.getName().equals(remoteClass)) {
            lexer.setToken(JSONToken.LBRACE);
            return (T) MapDeserializer.instance.deserialze(parser, mapType, fieldName);
          }
          Class<?> remoteType = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
          // 只接受框架及方案（插件、扩展）自身的类
          if (!remoteClass.startsWith("dravedor.") && !(remoteType.getClassLoader() instanceof LayerAppClassLoader)) {
            throw new JSONException("不接受的remoteClass：" + remoteClass);
          }
          type = remoteType;
          lexer.nextToken();
          // When more fields follow remoteClass, marking the token as an opening brace lets the
          // parent read the rest as the object's fields.
          if (lexer.token() == JSONToken.COMMA) {
            lexer.setToken(JSONToken.LBRACE);
          } else if (lexer.token() == JSONToken.RBRACE) {
            // When remoteClass was the only field, the lexer steps back one char so the closing
            // brace is current again, which gives the parent an empty object of the chosen type.
            bp = (int) readLexerField("bp", lexer);
            bp -= 1;
            writeLexerField("bp", bp, lexer);
            writeLexerField("ch", '}', lexer);
            lexer.setToken(JSONToken.LBRACE);
          } else if (lexer.token() == JSONToken.RBRACKET) {
            bp = (int) readLexerField("bp", lexer);
            bp -= 1;
            writeLexerField("bp", bp, lexer);
            writeLexerField("ch", ']', lexer);
            lexer.setToken(JSONToken.LBRACKET);
          }
        }
      } catch (Exception e) {
        // JSONExceptions, such as the rejection above, pass through unchanged. Other failures, for
        // example an unknown class, are wrapped with the remoteClass parse message.
        throw e instanceof JSONException ? (JSONException) e : new JSONException("remoteClass解析失败：" + e.getMessage(), e);
      }
    }
    return super.deserialze(parser, type, fieldName);
  }

  private Object readLexerField(String fieldName, Object lexer) throws Exception {
    // The field is looked up on JSONLexerBase itself, so this works for any lexer subclass.
    Field field = JSONLexerBase.class.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(lexer);
  }

  private void writeLexerField(String fieldName, Object value, Object lexer) throws Exception {
    Field field = JSONLexerBase.class.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(lexer, value);
  }
}
