/*
 * Keeps Service-type sessions for background work in an in-memory concurrent map keyed by session
 * id, with every stored id required to start with "service_". The current session is found through
 * the thread's USER_SESSION_ID property. A null id yields null, and an id without the prefix
 * raises a WARN-level ERPException instead of being looked up.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务用户会话提供者实现
 *
 */
class ServiceUserSessionProviderImpl implements UserSessionProvider {

    private static final String servicePrefix = "service_";

    /**
     * Reads go straight to the concurrent map, while add and remove are synchronized so the
     * duplicate check and the put in addUserSession act as one step.
     */
    private Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    @Override
    public UserSession getUserSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return sessions.get(sessionId);
    }

    @Override
    public UserSession getCurrentUserSession() {
        String sessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
        if (sessionId != null && !sessionId.startsWith(servicePrefix)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("当前sessionId为%s，不是标准的后台服务Session，但却没有对应的HttpSession对象！", sessionId));
        }
        return this.getUserSession(sessionId);
    }

    @Override
    public List<UserSession> getUserSessions() {
        // Copies the values into a new list, so later changes to the map do not show in the
        // returned list.
        return Collections.unmodifiableList(new ArrayList<>(sessions.values()));
    }

    @Override
    public synchronized void addUserSession(UserSession session) {
        Objects.requireNonNull(session, "服务会话对象不允许为空");
        // Checks run in the order duplicate, type, prefix, so a duplicate id is reported as a
        // duplicate even when its type is also wrong.
        if (sessions.containsKey(session.getUserSessionId())) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("服务会话重复：%s", session.getUserSessionId()));
        }

        if (session.getSessionType() != SessionType.Service) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("会话类型错误：%s", session.getUserSessionId()));
        }

        if (!session.getUserSessionId().startsWith(servicePrefix)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("服务会话Id格式错误：%s", session.getUserSessionId()));
        }

        sessions.put(session.getUserSessionId(), session);
    }

    @Override
    public synchronized void removeUserSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        sessions.remove(sessionId);
    }
}
