/*
 * Puts the current thread under a background service session. It switches to the data area,
 * records the session id in thread state, and registers the session with that data area's session
 * manager the first time the id is seen.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

/**
 * 后台服务守护：让当前线程以后台服务会话在指定账套中运行
 *
 */
public final class ServiceGuard {

	private static final String servicePrefix = "service_";

	private ServiceGuard() {
	}

	/**
	 * 切换到指定账套，确保服务会话已注册，并设为当前线程的会话
	 *
	 * @param serviceId 服务会话编号，以service_开头
	 * @param dataAreaId 账套
	 */
	public static void ensureFrameworkPolicy(String serviceId, String dataAreaId) {
		// The caller has to end this data area afterwards, as supplyAsyncService does in its
		// finally block.
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataAreaId);
		UserSessionManager userSessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataAreaId);
		if (userSessionManager == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套%s未注册用户会话管理器", dataAreaId));
		}
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, serviceId);
		// Locking on the manager keeps two threads from both registering the same id.
		synchronized (userSessionManager) {
			if (userSessionManager.getSession(serviceId) == null) {
				// The user id is the session id without its prefix, so service_admin gives admin;
				// an id shorter than the prefix throws StringIndexOutOfBoundsException.
				userSessionManager.registerNewSession(
						new UserSession(SessionType.Service, serviceId, serviceId.substring(servicePrefix.length())));
			}
		}
	}
}
