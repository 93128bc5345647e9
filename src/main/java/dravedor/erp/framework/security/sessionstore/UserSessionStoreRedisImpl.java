package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * Redis用户会话存储
 *
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {

    private String hostName;

    private int port;

    private String password;

    public UserSessionStoreRedisImpl(String hostName, int port, String password) {
        this.hostName = hostName;
        this.port = port;
        this.password = password;
    }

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
