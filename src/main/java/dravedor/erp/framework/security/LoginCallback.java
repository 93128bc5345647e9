package dravedor.erp.framework.security;

/**
 * 登录成功回调，其结果作为登录方法的返回值
 *
 * @param <T> 回调结果类型
 */
public interface LoginCallback<T> {

    /**
     * 登录成功后调用
     *
     * @param userSession 新登录的会话
     * @return 登录方法的返回值
     */
    T call(UserSession userSession);
}
