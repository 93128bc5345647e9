package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户信息
 *
 */
public interface UserDetail {

    /**
     * 用户编号
     */
    String getUserId();

    /**
     * 用户姓名
     */
    String getUserName();

    /**
     * 自动登出时间
     */
    long getAutoLogout();

    /**
     * 所属用户组
     */
    List<String> getUserGroups();
}
