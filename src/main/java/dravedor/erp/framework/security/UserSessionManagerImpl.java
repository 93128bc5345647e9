/*
 * Resolves the current session, or a session by ID, by asking several providers in a fixed order,
 * and routes new and ended sessions to the provider that owns them. The service and authentication
 * providers are per-instance fields, so each manager keeps its own pair. The extension provider is
 * looked up from the object container on every call and may be absent. Sessions of type Service go
 * to the service provider and all others to the authentication provider. The extension provider is
 * only read, never written.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadConstants;

import javax.servlet.http.HttpSession;

/**
 * 账套的用户会话管理器（多账套托管类型，每个账套一个）。<br>
 * 当前会话依次取自：HttpSession中登录时保存的会话（请求未带X-Access-Token时）、后台服务会话（service_开头）、业务系统用户会话（X-Access-Token）、
 * 注册到对象容器的扩展用户会话提供者{@linkplain ExtensionUserSessionProvider}
 *
 */
public class UserSessionManagerImpl implements UserSessionManager {

    private static final String servicePrefix = "service_";

    private final UserSessionProvider serviceProvider = new ServiceUserSessionProviderImpl();

    private final UserSessionProvider authenticationProvider = new AuthenticationUserSessionProviderImpl();

    @Override
    public UserSession getCurrentSession() {
        // 请求带有X-Access-Token时只认该token的会话（HttpSession中的可能是另一用户或已登出的会话）
        HttpSession httpSession = ServiceDispatcher.getAccessToken() == null ? HttpContext.current().getSession() : null;
        Object httpSessionUser = httpSession == null ? null : httpSession.getAttribute(ThreadConstants.USER_SESSION);
        if (httpSessionUser instanceof UserSession) {
            return (UserSession) httpSessionUser;
        }
        // With no UserSession in the HttpSession, the service provider is tried first, then the
        // authentication provider, then the extension provider, stopping at the first non-null
        // result.
        UserSession session = serviceProvider.getCurrentUserSession();
        if (session == null) {
            session = authenticationProvider.getCurrentUserSession();
        }
        ExtensionUserSessionProvider extensionProvider = ObjectContainer.getInstance(ExtensionUserSessionProvider.class);
        if (session == null && extensionProvider != null) {
            session = extensionProvider.getCurrentUserSession();
        }
        return session;
    }

    @Override
    public UserSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        // IDs starting with service_ are answered only by the service provider, with no fallback,
        // so a miss there returns null.
        if (sessionId.startsWith(servicePrefix)) {
            return serviceProvider.getUserSession(sessionId);
        }
        UserSession session = authenticationProvider.getUserSession(sessionId);
        ExtensionUserSessionProvider extensionProvider = ObjectContainer.getInstance(ExtensionUserSessionProvider.class);
        if (session == null && extensionProvider != null) {
            session = extensionProvider.getUserSession(sessionId);
        }
        return session;
    }

    @Override
    public void registerNewSession(UserSession session) {
        // The session must not be null, because its type picks the provider.
        providerOf(session).addUserSession(session);
    }

    @Override
    public void removeSession(UserSession session) {
        if (session != null) {
            providerOf(session).removeUserSession(session.getUserSessionId());
        }
    }

    private UserSessionProvider providerOf(UserSession session) {
        return session.getSessionType() == SessionType.Service ? serviceProvider : authenticationProvider;
    }
}
