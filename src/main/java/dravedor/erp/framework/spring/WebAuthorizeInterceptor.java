/*
 * Spring MVC interceptor that enforces the @Authorize policy on controller methods before they run
 * and, for anonymous calls, opens a framework session as a service user and tears it down after
 * the request. checkAuthorize rejects a call only by throwing ERPException, so preHandle always
 * returns true. A successful anonymous setup records a flag and the chosen data area in
 * thread-local properties. afterCompletion reads these to roll back, close the session, remove the
 * user session and end the data area, then clears both keys.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class WebAuthorizeInterceptor extends HandlerInterceptorAdapter {

	//region 成员

	private Logger logger = Logger.getLogger(WebAuthorizeInterceptor.class);

	public static final String KEY_Anonymous = WebAuthorizeInterceptor.class.getName() + "#Anonymous";
	public static final String KEY_DataArea = WebAuthorizeInterceptor.class.getName() + "Dataarea";

	//endregion

	//region WebAuthorizeInterceptor

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Handlers that are not controller methods skip every check.
		if(handler instanceof HandlerMethod){
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			checkAuthorize(request, handlerMethod);
		}
		return true;
	}

	private void checkAuthorize(HttpServletRequest request, HandlerMethod handlerMethod){
		Authorize authorize = handlerMethod.getMethodAnnotation(Authorize.class);

		// Without the annotation, login is required only for classes whose package matches the
		// web-layer pattern, e.g. a.layers.sales.web or a.b.layers.sales.web.api, but not
		// a.layers.web, which lacks a segment between layers and web.
		if(authorize == null){
			// 未标记@Authorize的web层接口，非调试模式下要求已登录
			if(UserSession.current() == null && !FrameworkEnvironment.isDebug() && handlerMethod.getBeanType().getPackage().getName().matches("^(\\w+\\.)+layers\\.\\w+\\.web(\\.\\w+)*$")){
				throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
			}
			return;
		}

		AuthorizePolicy policy = authorize.policy();

		// Authenticated only demands an existing user session; Anonymous keeps a logged-in user
		// and otherwise logs in as a service user.
		switch(policy){
			case Authenticated:
				if(UserSession.current() == null){
					throw new ERPException("拒绝访问：接口要求完成登录验证，当前未登录或登录已过期");
				}
				break;
			case Anonymous:
				if(UserSession.current() != null){
					break;
				}
				String dataAreaParamKey = "_dataarea";
				// The header wins; a blank header falls through to the request parameter of the
				// same name.
				String dataAreaId = request.getHeader(dataAreaParamKey);
				if(StringUtils.isBlank(dataAreaId)){
					dataAreaId = request.getParameter(dataAreaParamKey);
				}
				DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
				if(StringUtils.isBlank(dataAreaId) && dataAreaManager.getDataAreas().size() == 1){
					// 环境只有一个账套时默认使用该账套
					dataAreaId = new ArrayList<>(dataAreaManager.getDataAreas()).get(0).getName();
				}
				// An id unknown to DataAreaManager is rejected like a missing one.
				if(StringUtils.isBlank(dataAreaId) || dataAreaManager.getDataArea(dataAreaId) == null){
					throw new ERPException(String.format("拒绝访问：匿名登录接口缺少账套信息，通过参数%s携带账套信息", dataAreaParamKey));
				}
				// A blank annotation userId falls back to the configured anonymous user; e.g. user
				// guest gives service id service_guest.
				String userId = authorize.userId();
				if(StringUtils.isBlank(userId)){
					userId = FrameworkEnvironment.getWebAnonymousUserId();
				}
				String serviceId = "service_" + userId;
				try{
					// The anonymous flags are set only after the session is opened, so
					// afterCompletion cleans up only fully established logins.
					ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
					ServiceGuard.ensureFrameworkPolicy(serviceId, dataAreaId);
					ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
					ThreadLocalManager.setProperty(KEY_Anonymous, true);
					ThreadLocalManager.setProperty(KEY_DataArea, dataAreaId);
				}
				catch(Throwable t){
					// 匿名登录失败，清理已设置的会话信息后重新抛出
					ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
					// When an earlier step fails the flags are not set and afterCompletion skips
					// cleanup, so this block undoes the session id, user session and data area
					// itself before rethrowing.
					UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataAreaId);
					if(sessionManager != null){
						UserSession session = UserSession.current();
						sessionManager.removeSession(session);
					}
					// 切回进入匿名登录前的账套
					ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataAreaId);
					throw t;
				}

				break;
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		// The outer finally clears both keys on every path so a reused container thread does not
		// inherit them.
		try{
			Object anonymous = ThreadLocalManager.getProperty(KEY_Anonymous);
			if(anonymous != null && ((Boolean) anonymous).booleanValue()){
				// 框架自动匿名登录
				DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
				if(dravedorSession != null){
					// The warning with the handler description is logged whether or not the
					// rollback succeeded.
					if(dravedorSession.existsTransaction()){
						// 回滚未提交的事务
						try{
							DravedorSession.ttsrollback();
						}
						catch(Throwable t){
							logger.warn("DravedorSession关闭异常", t);
						}
						finally{
							logger.warn("关闭Session前，仍存在未提交事务！", new ERPException(handler.toString()));
						}
					}
					// Errors here are logged, not thrown, so the session id, user session and data
					// area are still released.
					try{
						ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(dravedorSession);
					}
					catch(Throwable t){
						logger.error("关闭匿名登录GongqiSession错误", t);
					}
				}
				ThreadLocalManager.removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
				try{
					String dataAreaId = (String) ThreadLocalManager.getProperty(KEY_DataArea);
					UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataAreaId);
					if(sessionManager != null){
						UserSession session = UserSession.current();
						if(session != null){
							sessionManager.removeSession(session);
						}
					}
				}
				catch(Throwable t){
					logger.error("注销匿名登录UserSession错误", t);
				}
				finally{
					// 切回进入匿名登录前的账套
					ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea((String) ThreadLocalManager.getProperty(KEY_DataArea));
				}
			}
		}
		finally{
			ThreadLocalManager.removeProperty(KEY_Anonymous);
			ThreadLocalManager.removeProperty(KEY_DataArea);
		}
	}

	//endregion
}
