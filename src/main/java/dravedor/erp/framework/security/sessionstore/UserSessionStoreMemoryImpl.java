/*
 * Keeps user sessions in a ConcurrentHashMap keyed by session ID. A second add with the same ID
 * replaces the first, and concurrent callers need no extra locking.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存用户会话存储
 *
 */
public class UserSessionStoreMemoryImpl implements UserSessionStore {

    private Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    @Override
    public UserSession getUserSession(String sessionId) {
        return sessions.get(sessionId);
    }

    @Override
    public List<UserSession> getUserSessions() {
        // Returns a copy, so callers may iterate over or change the list without touching the map.
        return new ArrayList<>(sessions.values());
    }

    @Override
    public void addUserSession(UserSession session) {
        sessions.put(session.getUserSessionId(), session);
    }

    @Override
    public void removeUserSession(String sessionId) {
        sessions.remove(sessionId);
    }
}
