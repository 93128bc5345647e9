/*
 * Contract for a keyed store of user sessions: look up, list, add or replace, and remove by
 * session ID.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 用户会话存储
 *
 */
public interface UserSessionStore {

    UserSession getUserSession(String sessionId);

    List<UserSession> getUserSessions();

    void addUserSession(UserSession session);

    void removeUserSession(String sessionId);
}
