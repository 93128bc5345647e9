/*
 * Logs users in and out of a data area. Every public path runs through inDataArea, which resolves
 * a blank data area to the current one, rejects a data area that has no UserSessionManager, and
 * brackets the work with startUsingDataArea and endUsingDataArea on a shared DataAreaSwitcher.
 * Password and code logins go through newSession, which builds a User session with a random id,
 * records the data area in a session property, registers the session with the manager and then
 * stores it via setCurrent. Token login reuses a session that is already registered, and logout
 * reads the stored data area back to find the manager to remove the session from.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.LoginCallback;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserDetail;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserDetailDAOImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.table.DAO;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户会话服务实现：按账套数据库中的用户表（SysUser）校验用户，创建业务系统用户会话（会话编号即X-Access-Token），
 * 注册到账套的用户会话管理器，并保存到HttpSession
 *
 */
public class UserSessionServiceImpl implements UserSessionService {

	/**
	 * Key of the session property that newSession fills with the data area, so logout can reach
	 * that data area's manager even when the current data area has changed since login.
	 */
	private static final String DATA_AREA_PROPERTY = "Dravedor_ERP_Data_Area";

	@Override
	public UserSession login(String userId, String password, Object clientInfo, String dataArea) {
		// The identity callback makes the generic overload return the session itself.
		return login(userId, password, clientInfo, session -> session, dataArea);
	}

	@Override
	public <T> T login(String userId, String password, Object clientInfo, LoginCallback<T> loginCallback, String dataArea) {
		return inDataArea(dataArea, da -> {
			Map<String, Object> params = new HashMap<>();
			params.put("userId", userId);
			params.put("password", password);
			// The check asks for at most one row (start 0, page size 1) with matching id and
			// password and enabled = 1, and any row counts as a pass. Only then is the full user
			// loaded, so a wrong password, a disabled user or an unknown id passes null to
			// newSession and ends in the "用户名或密码错误" warning.
			boolean passed = !DataAreaHelper.getInstance(DAO.class).getList(String.format(
					"select userId from %s where userId = :userId and password = :password and enabled = 1",
					UserDetailDAOImpl.getUserEntityName()), params, 0, 1).isEmpty();
			return newSession(passed ? ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId) : null,
					"用户名或密码错误", da, loginCallback);
		});
	}

	@Override
	public UserSession loginByToken(String token, Object clientInfo, String dataArea) {
		return loginByToken(token, clientInfo, session -> session, dataArea);
	}

	@Override
	public <T> T loginByToken(String token, Object clientInfo, LoginCallback<T> loginCallback, String dataArea) {
		return inDataArea(dataArea, da -> {
			// The token is used as the session id in this data area's manager; a missing session
			// and a session of a type other than User are refused in the same way.
			UserSession session = ObjectContainer.getInstance(UserSessionManager.class, da).getSession(token);
			if (session == null || session.getSessionType() != SessionType.User) {
				throw new ERPException(ERPExceptionType.WARN, "token无效或会话已过期");
			}
			// No new session is created here: the existing one is only attached to the current
			// HTTP session before the callback runs.
			setCurrent(session);
			return loginCallback.call(session);
		});
	}

	@Override
	public UserSession loginByCode(String code, Function<String, String> userIdFunction) {
		return loginByCode(code, userIdFunction, session -> session);
	}

	@Override
	public <T> T loginByCode(String code, Function<String, String> userIdFunction, LoginCallback<T> loginCallback) {
		// Passing null makes inDataArea use the current data area.
		return inDataArea(null, da -> {
			// The caller's function maps the code to a user id; a blank result is refused without
			// a user lookup.
			String userId = userIdFunction.apply(code);
			return newSession(StringUtils.isBlank(userId) ? null : ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId),
					"授权码无效或对应的用户不存在", da, loginCallback);
		});
	}

	@Override
	public void logout() {
		UserSession session = UserSession.current();
		if (session == null) {
			throw new ERPException(ERPExceptionType.WARN, "用户尚未登录或Session已过期");
		}
		// 先移出HttpSession，否则HttpContext会把其中的会话重新注册
		HttpSession httpSession = HttpContext.current().getSession();
		// Without an HttpSession there is nothing to detach, and only the registration with the
		// manager is removed.
		if (httpSession != null) {
			httpSession.removeAttribute(ThreadConstants.USER_SESSION);
		}
		// The data area is the one stored at login rather than the current one; a blank value
		// falls back to the current data area inside inDataArea.
		inDataArea(session.getProperty(DATA_AREA_PROPERTY), da -> {
			ObjectContainer.getInstance(UserSessionManager.class, da).removeSession(session);
			return null;
		});
	}

	/**
	 * 为通过校验的用户（为null时以refusal拒绝登录）创建并注册会话，执行登录成功回调
	 */
	private <T> T newSession(UserDetail userDetail, String refusal, String dataArea, LoginCallback<T> loginCallback) {
		if (userDetail == null) {
			throw new ERPException(ERPExceptionType.WARN, refusal);
		}
		// The id is a fresh random UUID. loginByToken later finds the session by this same id.
		UserSession session = new UserSession(SessionType.User, UUID.randomUUID().toString(), userDetail.getUserId());
		session.setUserName(userDetail.getUserName());
		session.setAutoLogout(userDetail.getAutoLogout());
		userDetail.getUserGroups().forEach(session::addUserGroup);
		session.setProperty(DATA_AREA_PROPERTY, dataArea);
		// Registration comes before setCurrent and the callback, so the callback only ever sees a
		// session that the manager already holds.
		ObjectContainer.getInstance(UserSessionManager.class, dataArea).registerNewSession(session);
		setCurrent(session);
		return loginCallback.call(session);
	}

	/**
	 * 有Http请求时，新会话保存到当前HttpSession（HttpContext由此找到会话）；已有的HttpSession换用新的id
	 */
	private void setCurrent(UserSession session) {
		// Outside an HTTP request nothing is stored, and the session lives only in the manager.
		if (HttpContext.current().getRequest() != null) {
			if (HttpContext.current().getRequest().getSession(false) != null) {
				// An HttpSession that already exists keeps its attributes but gets a new id; when
				// there is none yet, one is created below.
				HttpContext.current().getRequest().changeSessionId();
			}
			HttpSession httpSession = HttpContext.current().sessionExists() ? HttpContext.current().getSession()
					: HttpContext.current().createSession();
			httpSession.setAttribute(ThreadConstants.USER_SESSION, session);
		}
	}

	/**
	 * 在账套（为空时为当前账套）中执行
	 */
	private static <T> T inDataArea(String dataArea, Function<String, T> action) {
		// Example: for null, "" or "  " the current data area is used, while "DA1" is used as
		// given.
		String da = StringUtils.isBlank(dataArea) ? DataAreaHelper.getCurrentDataArea() : dataArea;
		// A data area with no registered session manager is reported as missing or not enabled,
		// before any switching happens.
		if (ObjectContainer.getInstance(UserSessionManager.class, da) == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("账套%s不存在或未启用", da));
		}
		// The switcher is one instance fetched from the container by a fixed key, so every call
		// switches through the same object.
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		switcher.startUsingDataArea(da);
		try {
			return action.apply(da);
		} finally {
			// Running in finally ends the switch even when the action throws, for example on a
			// refused login, so the data area does not stay switched.
			switcher.endUsingDataArea(da);
		}
	}
}
