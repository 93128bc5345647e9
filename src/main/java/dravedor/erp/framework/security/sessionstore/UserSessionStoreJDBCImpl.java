package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 数据库用户会话存储
 *
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

    @Override
    public UserSession getUserSession(String sessionId) {
        throw new UnsupportedOperationException("see issue: J8");
    }

    @Override
    public List<UserSession> getUserSessions() {
        throw new UnsupportedOperationException("see issue: J8");
    }

    @Override
    public void addUserSession(UserSession session) {
        throw new UnsupportedOperationException("see issue: J8");
    }

    @Override
    public void removeUserSession(String sessionId) {
        throw new UnsupportedOperationException("see issue: J8");
    }
}
