package dravedor.erp.framework.security;

import java.util.List;

/**
 * 扩展用户会话提供者（第三方鉴权token）
 *
 */
public interface ExtensionUserSessionProvider {

    /**
     * 获取当前线程的会话
     */
    UserSession getCurrentUserSession();

    /**
     * 按会话编号获取会话
     */
    UserSession getUserSession(String sessionId);

    /**
     * 获取全部会话
     */
    List<UserSession> getUserSessions();
}
