/*
 * Turns one client request string into one JSON reply envelope with status, msg, result and
 * compress fields. The request is parsed into a Command and passed to ServiceDispatcher. A
 * successful result is serialized with a shared, lazily built SerializeConfig. When the configured
 * length threshold is positive and exceeded, that JSON text is compressed and carried in a
 * JSONObject envelope; otherwise the text is spliced raw into a fixed success envelope. Parse
 * failures and exceptions from dispatch or serialization become failure envelopes whose status is
 * chosen from the exception.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ServiceControllerImpl implements ServiceController {

	private static final String STATUS_KEY = "status";
	private static final String MSG_KEY = "msg";
	private static final String COMPRESS_KEY = "compress";
	private static final String RESULT_KEY = "result";

	/**
	 * Status values written to the envelope; buildExceptionResponse can also write 3, which has no
	 * constant here.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_FAILURE = 1;
	private static final int STATUS_NOT_LOGGED_IN = 2;

	private static Logger log = Logger.getLogger(ServiceControllerImpl.class);

	@Override
	public String call(String request) {

		log.debug(String.format("客户端请求的request参数为：%s", request));

		// response is only filled on failure paths and in the compressed branch, compress is only
		// set when ZipUtil ran, and errResponse marks that response already holds a failure
		// envelope.
		JSONObject response = null;
		boolean compress = false;
		boolean errResponse = false;

		Command cmd = null;
		SerializeConfig serializeConfig = getSerializeConfig();
		Object result = null;

		try {
			try {
				// A parse exception is only logged, so cmd stays null and the client gets the
				// fixed structure error rather than the parser's message.
				cmd = FastJsonUtils.parseObject(request, Command.class);
			} catch (Exception e) {
				log.warn(String.format("客户端请求报文解析错误：%s", request), e);
			}
			if (cmd == null) {
				response = buildErrorResponse("客户端传入的request数据结构不符合通信规范！");
				errResponse = true;
			} else {
				// Exceptions thrown by the dispatched service reach the outer catch and become a
				// failure envelope.
				result = ServiceDispatcher.callWithCommand(cmd);

				if (result != null) {
					// DisableCircularReferenceDetect writes repeated objects in full instead of as
					// fastjson $ref references, and WriteMapNullValue keeps map entries whose
					// value is null.
					String resultstr = JSON.toJSONString(result,
							serializeConfig, new SerializerFeature[] {
									SerializerFeature.DisableCircularReferenceDetect,
									SerializerFeature.WriteMapNullValue });
					int jsoncompressLength = FrameworkEnvironment
							.getJsoncompressLength();
					// The threshold counts characters, not bytes: with 1000, a 1500-character
					// result is compressed and a 900-character one is sent as text; 0 or less
					// turns compression off.
					if (jsoncompressLength > 0) {
						// 根据框架配置决定报文超出多大时才压缩
						if (resultstr.length() > jsoncompressLength) {
							result = ZipUtil.compress(resultstr);
							compress = true;
						} else {
							result = resultstr;
						}
					} else {
						result = resultstr;
					}
				} else {
					// A null result still yields a success envelope whose result is an empty JSON
					// object.
					result = "{}";
				}
			}
		} catch (Exception e) {
			response = buildExceptionResponse(e);
			errResponse = true;
		}

		String finalResult = null;
		try {
			if (compress) {
				response = this.buildSuccessResponse(result, compress);
				finalResult = JSON.toJSONString(response, serializeConfig,
						new SerializerFeature[] { SerializerFeature.DisableCircularReferenceDetect, });
			} else if (result instanceof String) {
				// 普通情况（非压缩、非错误）下，直接拼接为协议格式的字符串
				finalResult = wrapStringResult((String) result);
			} else {
				// Reached on failure paths, where result was never replaced by text, so the
				// prepared failure envelope is serialized.
				if (errResponse) {
					finalResult = JSON.toJSONString(response, serializeConfig,
							new SerializerFeature[] { SerializerFeature.DisableCircularReferenceDetect, });
				} else {
					throw new ERPException(ERPExceptionType.WARN,
							"数据结果未能压缩 但是JSON转移结果不是String");
				}
			}
		} catch (StackOverflowError e) {
			// A cycle in the envelope makes serialization recurse without end; the overflow is
			// rethrown to the caller as an ERPException.
			throw new ERPException(ERPExceptionType.WARN,
					"StackOverflowError, 有可能在JSON转译时出现循环引用：\n" + e.getMessage());
		}

		log.debug("finalResult为:" + finalResult);
		return finalResult;
	}

	/**
	 * Splices value unescaped, so it must already be valid JSON text; the keys match those written
	 * by buildSuccessResponse.
	 */
	private String wrapStringResult(String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"status\":0,\"msg\":\"Invoke successfully\",\"result\":");
		sb.append(value);
		sb.append(",\"compress\":false}");
		return sb.toString();
	}

	/**
	 * Used only for compressed results, where the compressed value must be serialized as a field
	 * rather than spliced.
	 */
	private JSONObject buildSuccessResponse(Object result, boolean compress) {
		JSONObject response = new JSONObject();
		response.put(STATUS_KEY, STATUS_SUCCESS);
		response.put(MSG_KEY, "Invoke successfully");
		response.put(RESULT_KEY, result);
		response.put(COMPRESS_KEY, compress);
		return response;
	}

	/**
	 * Chooses the status: an ERPException with error code SystemMaintenance gets 3 whatever its
	 * message; otherwise a message containing the not-logged-in phrase gives 2, else 1. A
	 * NullPointerException gets a fixed message, and a null message becomes empty, so msg is never
	 * "Invoke failed: null".
	 */
	private JSONObject buildExceptionResponse(Exception e) {
		JSONObject response = new JSONObject();

		String message;
		if (e instanceof NullPointerException)
			message = "空指针异常";
		else
			message = e.getMessage();

		if (message == null)
			message = "";

		// 根据异常信息判断是否在没有用户登录的情况下进行访问
		boolean isNoLogin = message.contains("用户尚未登录或Session已过期");
		// 服务器维护的状态码定义
		if (e instanceof ERPException
				&& "SystemMaintenance".equals(((ERPException) e).getErrorCode()))
			response.put(STATUS_KEY, 3);
		else
			response.put(STATUS_KEY, isNoLogin ? STATUS_NOT_LOGGED_IN
					: STATUS_FAILURE);
		response.put(MSG_KEY, "Invoke failed: " + message);
		return response;
	}

	/**
	 * Carries no result or compress field, unlike the success envelope.
	 */
	private JSONObject buildErrorResponse(String errorMsg) {
		JSONObject response = new JSONObject();
		response.put(STATUS_KEY, STATUS_FAILURE);
		response.put(MSG_KEY, errorMsg);
		return response;
	}

	// ********** java to json filter & formater *****************************

	private static SerializeConfig serializeConfigCache = null;

	/**
	 * Synchronized so that concurrent first calls build the config only once and every later call
	 * shares it. ASM is disabled so fastjson serializes by reflection. SQL date, time and
	 * timestamp values get fixed patterns, and the classes of the values returned by dateNull(),
	 * timeNull() and dateTimeNull() get DateTimeNullSerializer.
	 */
	private static synchronized SerializeConfig getSerializeConfig() {
		if (serializeConfigCache == null) {
			serializeConfigCache = new SerializeConfig();
			serializeConfigCache.setAsmEnable(false);
			// 通过Config配置Date类型的序列化操作
			serializeConfigCache.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
			serializeConfigCache.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
			serializeConfigCache.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));

			serializeConfigCache.put(java.math.BigDecimal.class,
					new DecimalSerializer());
			serializeConfigCache.put(SysDateHelper.dateNull().getClass(),
					new DateTimeNullSerializer());
			serializeConfigCache.put(SysTimeHelper.timeNull().getClass(),
					new DateTimeNullSerializer());
			serializeConfigCache.put(SysDateTimeHelper.dateTimeNull()
					.getClass(), new DateTimeNullSerializer());

		}
		return serializeConfigCache;
	}

}
