package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户会话提供者
 *
 */
public interface UserSessionProvider {

    /**
     * 按会话编号获取会话
     */
    UserSession getUserSession(String sessionId);

    /**
     * 获取当前线程的会话
     */
    UserSession getCurrentUserSession();

    /**
     * 获取全部会话
     */
    List<UserSession> getUserSessions();

    /**
     * 增加会话
     */
    void addUserSession(UserSession session);

    /**
     * 移除会话
     */
    void removeUserSession(String sessionId);
}
