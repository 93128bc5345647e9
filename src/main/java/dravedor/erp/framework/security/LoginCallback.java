package dravedor.erp.framework.security;

/**
 * 登录成功回调，其结果作为登录方法的返回值
 *
 * @param <T> 回调结果类型
 */
public interface LoginCallback<T> {
}
