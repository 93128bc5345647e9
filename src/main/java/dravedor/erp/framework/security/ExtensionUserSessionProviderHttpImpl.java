/*
 * Base for providers that turn an HTTP token into a User session. A subclass supplies
 * validateToken, mapping a token to a user id; this class reads the token from a configured
 * request header, or optionally a request parameter of the same name, loads the user's details
 * under "admin", and builds the session. The result is cached per thread under a class-qualified
 * key and reused while the token stays the same. A thread-local guard makes a nested
 * getCurrentUserSession on the same thread return null instead of resolving again. No session list
 * is kept, so getUserSessions returns an empty list.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * http类型的扩展用户会话提供者实现 <br>
 * 如果有不采取基于http协议的方式，请自行实现{@linkplain ExtensionUserSessionProvider}接口
 *
 */
public abstract class ExtensionUserSessionProviderHttpImpl implements ExtensionUserSessionProvider {

    protected final Logger log = Logger.getLogger(this.getClass());

    /**
     * True while getCurrentUserSession is resolving on this thread. Being static, it is shared by
     * every subclass, so while one provider resolves, any provider's getCurrentUserSession on that
     * thread returns null unless its cache already matches.
     */
    private static ThreadLocal<Boolean> currentSessionGuard = new ThreadLocal<>();

    /**
     * token请求头参数名
     */
    private String headerName = "";

    /**
     * 是否接受请求参数
     */
    private boolean acceptRequestParameter = false;

    /**
     * http类型的扩展用户会话提供者实现 <br>
     * 如果有不采取基于http协议的方式，请自行实现{@linkplain ExtensionUserSessionProvider}接口
     *
     * @param headerName token header参数名称
     */
    public ExtensionUserSessionProviderHttpImpl(String headerName, boolean requestParameter) {
        // The same name is used for the request parameter when parameters are accepted.
        if (StringUtils.isBlank(headerName)) {
            throw new IllegalArgumentException("token header参数名不允许为空");
        }
        this.headerName = headerName;
        this.acceptRequestParameter = requestParameter;
    }

    @Override
    public final UserSession getCurrentUserSession() {
        String sessionId = null;
        HttpServletRequest request = HttpContext.current().getRequest();
        // With no current request the id stays null; no cached session can equal it, and
        // getUserSession returns null for it.
        if (request != null) {
            //先从header中获取Token
            if (sessionId == null && request.getHeader(this.headerName) != null) {
                sessionId = request.getHeader(this.headerName);
            }

            //再从参数中获取Token
            if (this.acceptRequestParameter && sessionId == null && request.getParameter(this.headerName) != null) {
                sessionId = request.getParameter(this.headerName).toString();
            }
        }

        String cacheKey = this.getClass().getName() + "#CurrentUserSession";
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(cacheKey);
        // The cached session is reused only when it was built for the same token, so a different
        // token on the same thread forces a fresh lookup.
        if (userSession != null && userSession.getUserSessionId().equals(sessionId)) {
            return userSession;
        }

        if (currentSessionGuard.get() != null && currentSessionGuard.get()) {
            return null;
        }

        try {
            // The guard is reset in finally, so an exception from validateToken or the user load
            // does not leave it set for the thread.
            currentSessionGuard.set(true);
            userSession = this.getUserSession(sessionId);
            if (userSession != null) {
                ThreadLocalManager.setProperty(cacheKey, userSession);
            }
            return userSession;
        } finally {
            currentSessionGuard.set(false);
        }
    }

    @Override
    public final UserSession getUserSession(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }

        // Reuses this thread's cached session when the ids match, avoiding another token
        // validation and user load.
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(this.getClass().getName() + "#CurrentUserSession");
        if (userSession != null && userSession.getUserSessionId().equals(sessionId)) {
            return userSession;
        }
        userSession = null;

        String userId = this.validateToken(sessionId);
        // A blank user id from validateToken means the token is not accepted, and null is
        // returned.
        if (StringUtils.isNotBlank(userId)) {
            UserDetail userDetail = null;
            try {
                // The user detail is loaded through ServiceDispatcher under "admin" and waited for
                // with get(). On interrupt the thread's interrupt flag is restored; either checked
                // failure is logged and leaves the result null instead of throwing.
                userDetail = ServiceDispatcher.supplyAsyncService(
                        "admin",
                        () -> ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId)
                ).get();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error(String.format("获取用户详细信息错误：%s", userId), e);
            }

            if (userDetail != null) {
                userSession = new UserSession(SessionType.User, sessionId, userDetail.getUserId());
                userSession.setUserName(userDetail.getUserName());
                userSession.setAutoLogout(userDetail.getAutoLogout());
                userDetail.getUserGroups().forEach(userSession::addUserGroup);
                // Each session built here starts in the default data area.
                userSession.setProperty(
                        "Dravedor_ERP_Data_Area",
                        DataAreaHelper.getDefaultDataArea());
            }
        }
        return userSession;
    }

    /**
     * 验证token有效性，若有效则返回该token对应的用户信息，反之返回null
     *
     * @param token 鉴权token
     * @return 对应的有效用户信息，反之返回null
     */
    protected abstract String validateToken(String token);

    @Override
    public List<UserSession> getUserSessions() {
        return Collections.emptyList();
    }

}
