package dravedor.erp.framework.security;

/**
 * 用户信息读取
 *
 */
public interface UserDetailDAO {

    /**
     * 按用户编号读取用户信息，不存在则返回null
     */
    UserDetail loadUserById(String userId);
}
