package dravedor.erp.framework.security;

/**
 * 账套的用户会话管理器
 *
 */
public interface UserSessionManager {

    /**
     * 获取当前线程的会话，无则返回null
     */
    UserSession getCurrentSession();

    /**
     * 按会话编号获取会话
     */
    UserSession getSession(String sessionId);

    /**
     * 注册新会话
     */
    void registerNewSession(UserSession session);

    /**
     * 移除会话
     */
    void removeSession(UserSession session);
}
