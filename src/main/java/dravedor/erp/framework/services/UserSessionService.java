package dravedor.erp.framework.services;

import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.UserSession;

import java.util.function.Function;

/**
 * 用户会话服务：登录、登出（经{@linkplain dravedor.erp.framework.security.LoginHelper}调用）
 *
 */
public interface UserSessionService {

	/**
	 * 用户名密码登录
	 */
	UserSession login(String userId, String password, Object clientInfo, String dataArea);

	/**
	 * 用户名密码登录，返回登录成功回调的结果
	 */
	<T> T login(String userId, String password, Object clientInfo, LoginCallback<T> loginCallback, String dataArea);

	/**
	 * token登录
	 */
	UserSession loginByToken(String token, Object clientInfo, String dataArea);

	/**
	 * token登录，返回登录成功回调的结果
	 */
	<T> T loginByToken(String token, Object clientInfo, LoginCallback<T> loginCallback, String dataArea);

	/**
	 * 授权码登录
	 */
	UserSession loginByCode(String code, Function<String, String> userIdFunction);

	/**
	 * 授权码登录，返回登录成功回调的结果
	 */
	<T> T loginByCode(String code, Function<String, String> userIdFunction, LoginCallback<T> loginCallback);

	/**
	 * 登出当前会话
	 */
	void logout();
}
