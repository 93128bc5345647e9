/*
 * Spring MVC interceptor that times each request and writes one access-log record on completion.
 * preHandle stores the start time in a per-thread ThreadLocal. afterCompletion gathers server id,
 * data area, path, user details, client request id and handler method, and writes a pipe-separated
 * line to the Web logger. It also passes the same values to Log.logWeb, then removes the
 * ThreadLocal.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.security.UserSession;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class WebLogging extends HandlerInterceptorAdapter {
	//region 成员

	private static Logger logger = Logger.getLogger(WebLogging.class);
	/**
	 * Must be set by preHandle before afterCompletion reads it; removed in afterCompletion's
	 * finally so a reused thread starts clean.
	 */
	private static ThreadLocal<Date> startTime = new ThreadLocal<Date>();

	//endregion

	//region WebLogging

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		startTime.set(new Date());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		Date startDate = startTime.get();
		// Milliseconds since preHandle, e.g. start 1000 and now 1250 gives 250.
		long duration = System.currentTimeMillis() - startTime.get().getTime();
		try{
			String serverStartId = ServerStat.getStat().getServerStatId();
			String dataArea = DataAreaHelper.getCurrentDataArea();
			// Set by Spring's handler mapping; when absent the line shows null.
			String path = (String)request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
			String userId = null;
			String userName = null;
			String clientSessionId = null;
			String requestUUID = null;
			Method invokeMethod = null;
			if(UserSession.current() != null){
				userId = UserSession.current().getUserId();
				userName = UserSession.current().getUserName();
				clientSessionId = UserSession.current().getUserSessionId();
			}
			// Client-supplied header; when not sent, StringBuilder writes the text null.
			requestUUID = request.getHeader("RequestUUID");
			if(handler instanceof HandlerMethod){
				HandlerMethod handlerMethod = (HandlerMethod)handler;
				invokeMethod = handlerMethod.getMethod();
			}
			StringBuilder logMessageBuilder = new StringBuilder();
			String separator = "|";
			// Fields in order: server id, request UUID, data area, path, user id, user name (user
			// id when blank), client session id, start to the millisecond, duration, declaring
			// class, method signature.
			logMessageBuilder.append(serverStartId).append(separator)
							 .append(requestUUID).append(separator)
							 .append(dataArea).append(separator)
							 .append(path).append(separator)
							 .append(userId).append(separator)
							 .append(StringUtils.isBlank(userName) ? userId : userName).append(separator)
							 .append(clientSessionId).append(separator)
							 .append(DateTimeUtils.formatToMillisecond(startDate)).append(separator)
							 .append(BigDecimal.valueOf(duration)).append(separator)
							 .append(invokeMethod == null ? null : invokeMethod.getDeclaringClass().getName()).append(separator)
							 .append(invokeMethod == null ? null : ReflectionUtils.getMethodSign(invokeMethod));
			Logger.getLogger("dravedor.erp.framework.logging.Web").info(logMessageBuilder.toString());
			// The duration is recomputed here, so it can exceed the text line's value by the time
			// spent building it.
			Log.logWeb(serverStartId, requestUUID, dataArea, path, userId, userName, clientSessionId, startTime.get(), System.currentTimeMillis() - startTime.get().getTime(), invokeMethod, "");
		}
		catch(Throwable t){
			// Failures inside the try are only logged at debug level and do not propagate to the
			// request.
			logger.debug(String.format("写入Web日志异常：%s", t.getLocalizedMessage()));
		}
		finally{
			startTime.remove();
		}
	}
}
//endregion
