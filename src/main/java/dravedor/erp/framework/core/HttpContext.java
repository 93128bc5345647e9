/*
 * Gives one shared instance for reaching the current servlet request, response and session, all
 * read from Spring's thread-bound RequestContextHolder. When no request is bound, the HttpSession
 * stored in the current WebSocket endpoint's user properties is used instead. getSession also puts
 * a session's UserSession back into the UserSessionManager for its data area when that manager has
 * no entry for it. sessionExists and createSession are both built on getSession.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class HttpContext {
	/**
	 * The instance holds no fields, so every result depends only on the calling thread's bound
	 * request or WebSocket context.
	 */
	private static HttpContext instance = new HttpContext();

	private HttpContext() {
	}

	public static HttpContext current() {
		return instance;
	}

	public HttpServletRequest getRequest() {
		// RequestContextHolder returns null when no request is bound to this thread, and this
		// method then returns null too.
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getRequest();
		}
		return null;
	}

	public HttpServletResponse getResponse() {
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getResponse();
		}
		return null;
	}

	/**
	 * 加锁获取HttpSession，并确保其中的用户会话已在会话管理器中注册；无Http请求时取WebSocket关联的HttpSession
	 */
	public synchronized HttpSession getSession() {
		// getSession is synchronized on the single instance, so calls from all threads run one at
		// a time.
		HttpServletRequest httpRequest = getRequest();
		EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
		if (httpRequest != null) {
			// Passing false means this method never creates a session; it returns null when the
			// request has none.
			HttpSession session = httpRequest.getSession(false);
			if (session != null) {
				Object attribute = session.getAttribute(ThreadConstants.USER_SESSION);
				UserSession userSession = null;
				// The instanceof check skips registration when the attribute is missing or of
				// another type.
				if (attribute instanceof UserSession)
					userSession = (UserSession) attribute;
				if (userSession != null) {
					String dataArea = userSession.getProperty("Dravedor_ERP_Data_Area");
					// The session manager is looked up per data area, taken from the user
					// session's Dravedor_ERP_Data_Area property.
					UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
					UserSession registerUserSession = userSessionManager.getSession(userSession.getUserSessionId());
					// Registration happens only when the manager has no session under this id, so
					// repeated calls do not register it twice.
					if (registerUserSession == null)
						userSessionManager.registerNewSession(userSession);
				}
			}
			// When a request is bound, its session (possibly null) is returned and the WebSocket
			// branch is not tried.
			return session;
		} else if (endpointConfig != null) {
			return (HttpSession) endpointConfig.getUserProperties().get(HttpSession.class.getName());
		}
		return null;
	}

	public boolean sessionExists() {
		// This goes through getSession, so checking existence can also register the user session.
		return getSession() != null;
	}

	public HttpSession createSession() {
		if (sessionExists()) {
			throw new ERPException(ERPExceptionType.WARN, "HttpSession已经存在，不能重复创建！");
		}
		// Passing true makes the container create the session; the check above ensures it did not
		// already exist.
		return getRequest().getSession(true);
	}
}
