/*
 * Servlet filter that wraps each request. It works out the data area of the caller's session and
 * switches the thread to that data area and to the current layer class loader. It then runs the
 * rest of the chain, undoes both switches and clears thread state. The data area comes from the
 * token's session when a token is sent, otherwise from the user session stored in the HttpSession.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.util.ClassUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 请求以所带会话的账套运行，线程类加载器为应用的分层类加载器（同启动时）；
 * 处理完后复原，并清空线程变量，避免请求的会话等线程变量留给同一线程处理的下一个请求
 *
 */
public class ThreadLocalClearFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Thread thread = Thread.currentThread();
		ClassLoader contextClassLoader = thread.getContextClassLoader();
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		// Resolved before the try block: if it throws, nothing has been switched and nothing needs
		// undoing.
		String dataArea = getSessionDataArea((HttpServletRequest) request, switcher);
		try {
			thread.setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
			if (dataArea != null) {
				switcher.startUsingDataArea(dataArea);
			}
			chain.doFilter(request, response);
		} finally {
			// Restoring in finally means a failing request does not leave its data area, class
			// loader or session on a pooled thread.
			if (dataArea != null) {
				switcher.endUsingDataArea(dataArea);
			}
			thread.setContextClassLoader(contextClassLoader);
			ThreadLocalManager.clear();
		}
	}

	/**
	 * 请求所带会话的账套：带X-Access-Token时为存有该会话的账套，否则为HttpSession中登录会话的账套；没有时为null
	 */
	private static String getSessionDataArea(HttpServletRequest request, DataAreaSwitcher switcher) {
		String token = ServiceDispatcher.getAccessToken();
		if (token == null) {
			HttpSession httpSession = request.getSession(false);
			Object userSession = httpSession == null ? null : httpSession.getAttribute(ThreadConstants.USER_SESSION);
			// No HttpSession, or anything other than a UserSession under that attribute, gives
			// null, and the request then runs without a data area switch.
			return userSession instanceof UserSession ? ((UserSession) userSession).getProperty("Dravedor_ERP_Data_Area") : null;
		}
		// Each data area is tried in turn and the first whose manager knows the token wins; data
		// areas without a manager are skipped.
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
			if (userSessionManager == null) {
				continue;
			}
			// 会话存储（如JDBC）读的是当前账套
			switcher.startUsingDataArea(dataArea.getName());
			try {
				if (userSessionManager.getSession(token) != null) {
					return dataArea.getName();
				}
			} finally {
				switcher.endUsingDataArea(dataArea.getName());
			}
		}
		return null;
	}

	@Override
	public void destroy() {
	}
}
