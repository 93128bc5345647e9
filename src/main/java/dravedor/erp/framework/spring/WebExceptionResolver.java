/*
 * Spring MVC exception resolver that turns a handler exception into a JSON error body with errcode
 * 500. It rolls back an open transaction when a user session exists, stamps the session's
 * last-call time, lets ExceptionPolicy translate the exception, then writes the body and returns
 * an empty ModelAndView.
 */
package dravedor.erp.framework.spring;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class WebExceptionResolver implements HandlerExceptionResolver {

	//region WebExceptionResolver

	private static Logger logger = Logger.getLogger(WebExceptionResolver.class);

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
		SysDebugHelper.getInstance().webException(e);
		if(UserSession.current() != null){
			DravedorSession session = null;
			// An ERPException while fetching the session is swallowed, leaving session null so the
			// rollback is skipped.
			try{
				session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			}
			catch(ERPException t){

			}
			if(session != null && session.existsTransaction()){
				try{
					DravedorSession.ttsrollback();
				}
				catch(Exception ex){
					logger.error("回滚事务失败", ex);
				}
			}
		}
		UserSession currentSession = UserSession.current();
		if(currentSession != null){
			currentSession.setLastCallSuffix(System.currentTimeMillis());
		}
		try{
			// If the policy throws, that exception replaces the original and supplies the message
			// sent to the client.
			ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		}
		catch(Exception ex){
			e = ex;
		}
		SysDebugHelper.getInstance().clientCallOut(e);

		try{
			String result = null;
			// Only JSONException messages get the JSON-processing prefix; others are sent as their
			// localized message.
			if (e instanceof JSONException) {
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", "JSON处理异常：" + e.getLocalizedMessage());
				result = json.toJSONString();
			}
			else {
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", e.getLocalizedMessage());
				result = json.toJSONString();
			}
			response.setHeader("content-type", "text/json;charset=UTF-8");
			response.getOutputStream().write(result.getBytes("UTF-8"));
		}
		catch(IOException ex){
			// The business exception is kept as the cause, with the request path in the message.
			throw new RuntimeException(String.format("响应Web接口异常消息出现IO错误，业务异常查看CauseByException，requestPathInfo=%s", request.getPathInfo()), e);
		}

		// A non-null, empty ModelAndView marks the exception handled while the response body is
		// already written.
		return new ModelAndView();
	}

	//endregion
}
