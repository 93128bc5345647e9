/*
 * Sets up one web app with users u1 (enabled), u2 (disabled) and u3 in DAT. It registers a
 * WhoService that answers the caller as "user@dataArea" or "anonymous", and an extension provider
 * that accepts only the third-party token third-u1. The tests cover login, token lookup and logout
 * through the endpoint and through LoginHelper. Across them, status 0 means success, 1 means a
 * refused login and 2 means no valid session. Some tests swap the JVM-wide cookie handler or
 * thread-bound request state and restore it in finally blocks, so the next test starts clean.
 */
package dravedor.erp.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalClearFilter;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.ExtensionUserSessionProvider;
import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.LoginHelper;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.web.ServiceControllerServlet;
import dravedor.erp.test.TestWebApp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 登录、按X-Access-Token识别会话、登出：经服务端点及LoginHelper，用户取自账套DAT数据库的SysUser表
 */
public class UserSessionServiceTest {

	/** 测试用服务：答出当前会话的用户及请求所在的账套 */
	public interface WhoService {
		String who();
	}

	/** 调用WhoService.who()的Command报文 */
	private static final String WHO = TestWebApp.command(WhoService.class.getName(), "who", "[]", "[]");

	/**
	 * Started once for the class and shared by every test, so users and sessions created in one
	 * test stay in the app for the others.
	 */
	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.<String, String> emptyMap());
		webApp.start();
		// For a logged-in u1 in DAT the answer is "u1@DAT"; with no session it is "anonymous"
		// rather than an error, so WHO also shows which calls ran without a session.
		ObjectContainer.registerInstance(WhoService.class, () -> {
			UserSession session = UserSession.current();
			return session == null ? "anonymous" : session.getUserId() + "@" + DataAreaHelper.getCurrentDataArea();
		});
		// The provider reads the X-Third-Token header. validateToken maps only "third-u1" to user
		// u1, and any other token gives null, which leaves the request without a session.
		ObjectContainer.registerInstance(ExtensionUserSessionProvider.class, new ExtensionUserSessionProviderHttpImpl("X-Third-Token", false) {
			@Override
			protected String validateToken(String token) {
				return "third-u1".equals(token) ? "u1" : null;
			}
		});
		// 以后台服务会话在账套DAT中插入用户，之后测试线程不再使用该会话
		webApp.addUsers(new TestWebApp.User("u1", "用户一", "pw1", 1), new TestWebApp.User("u2", "停用的用户", "pw2", 0),
				new TestWebApp.User("u3", "用户三", "pw3", 1));
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	private static JSONObject who(String token) throws Exception {
		return webApp.callService(WHO, token);
	}

	/**
	 * The assertion carries the whole response, so an unexpected status shows its message.
	 */
	private static String user(JSONObject response) {
		assertEquals(response.toJSONString(), 0, response.getIntValue("status"));
		return response.getString("result");
	}

	@Test
	public void userLogsInCallsWithTheTokenAndLogsOut() throws Exception {
		JSONObject login = webApp.login("u1", "pw1");
		assertEquals(0, login.getIntValue("status"));
		String token = login.getJSONObject("result").getString("userSessionId");
		assertEquals("u1", login.getJSONObject("result").getString("userId"));
		assertEquals("用户一", login.getJSONObject("result").getString("userName"));
		// The same token gives the user and DAT, the data area it logged into.
		assertEquals("u1@DAT", user(who(token)));
		assertEquals("anonymous", user(who(null)));

		assertEquals(0, logout(token).getIntValue("status"));
		JSONObject next = who(token);
		// A token that has been logged out is refused with status 2 rather than running
		// anonymously.
		assertEquals(2, next.getIntValue("status"));
		assertEquals("Invoke failed: 用户尚未登录或Session已过期", next.getString("msg"));
		// Logout with no token is refused the same way.
		assertEquals(2, logout(null).getIntValue("status"));
	}

	@Test
	public void aTokenRunsAsItsOwnSessionWhateverTheHttpSessionHolds() throws Exception {
		// Once this manager is the default handler, HttpURLConnection keeps and sends cookies, so
		// the logins below share one HttpSession.
		CookieManager jar = new CookieManager();
		CookieHandler.setDefault(jar);
		try {
			// 同一Cookie罐（同一HttpSession）中先后登录u3、u1
			String u3 = webApp.login("u3", "pw3").getJSONObject("result").getString("userSessionId");
			// This is the cookie text after the first login, kept to compare with the text after
			// the second.
			String httpSession = jar.getCookieStore().getCookies().toString();
			String u1 = webApp.login("u1", "pw1").getJSONObject("result").getString("userSessionId");
			// 登录换用新的HttpSession id
			assertNotEquals(httpSession, jar.getCookieStore().getCookies().toString());
			// u3's token still runs as u3, although the last login in this cookie jar was u1.
			assertEquals("u3@DAT", user(who(u3)));
			// 另一客户端按token登出u1后，带着该HttpSession的请求不能让token复活
			CookieHandler.setDefault(null);
			assertEquals(0, logout(u1).getIntValue("status"));
			CookieHandler.setDefault(jar);
			// Sending the old HttpSession cookies back with u1's token is still refused.
			assertEquals(2, who(u1).getIntValue("status"));
		} finally {
			// The default handler is JVM-wide, so it is cleared for the other tests.
			CookieHandler.setDefault(null);
		}
	}

	@Test
	public void aSessionOfAnotherDataAreaRunsInThatDataAreaByTokenAndByHttpSession() throws Exception {
		// Creates a second data area, VA2, on a file-based H2 database.
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("VA2", "账套二", "jdbc:h2:./Data/dataArea/VA2", "sa", "",
				"org.h2.Driver", "org.hibernate.dialect.H2Dialect");
		webApp.addUsers("VA2", new TestWebApp.User("v1", "账套二的用户", "pw1", 1));
		// A fresh cookie jar keeps the HttpSession from this login for the tokenless call below.
		CookieHandler.setDefault(new CookieManager());
		try {
			String token = webApp.callService(TestWebApp.loginCommand("v1", "pw1", "VA2"), null).getJSONObject("result").getString("userSessionId");
			assertEquals("v1@VA2", user(who(token)));
			// Without a token, only the HttpSession cookie identifies the session, and the call
			// still runs in VA2.
			assertEquals("v1@VA2", user(who(null)));
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	@Test
	public void wrongPasswordUnknownOrDisabledUserAndUnknownDataAreaAreRefused() throws Exception {
		// A wrong password, an unknown user and the disabled u2 all get the same status and
		// message, so the answer does not show which case applied.
		for (JSONObject refused : new JSONObject[] {webApp.login("u1", "wrong"), webApp.login("nobody", "pw1"), webApp.login("u2", "pw2")}) {
			assertEquals(1, refused.getIntValue("status"));
			assertEquals("Invoke failed: 用户名或密码错误", refused.getString("msg"));
		}
		// Calls login directly with four arguments; the fourth names the data area, here one that
		// does not exist.
		JSONObject noDataArea = webApp.callService(TestWebApp.command(UserSessionService.class.getName(), "login",
				"[\"String\",\"String\",\"Object\",\"String\"]", "[\"u1\",\"pw1\",null,\"NODA\"]"), null);
		assertEquals("Invoke failed: 账套NODA不存在或未启用", noDataArea.getString("msg"));
	}

	@Test
	public void tokenIsTakenFromHeaderThenParameterThenCookie() throws Exception {
		String valid = webApp.login("u1", "pw1").getJSONObject("result").getString("userSessionId");
		// 未指定账套时登录缺省账套
		String stale = webApp.callService(TestWebApp.command(UserSessionService.class.getName(), "login",
				"[\"String\",\"String\",\"Object\",\"String\"]", "[\"u1\",\"pw1\",null,null]"), null).getJSONObject("result").getString("userSessionId");
		// Logging out the second token makes it stale for the precedence checks.
		assertEquals(0, logout(stale).getIntValue("status"));

		// Trace of the order: the header holds the valid token, and the stale parameter and cookie
		// are never used.
		assertEquals("u1@DAT", user(post(valid, stale, stale, null)));
		// A stale header is refused even though the parameter and cookie are valid, so a present
		// header decides alone.
		assertEquals(2, post(stale, valid, valid, null).getIntValue("status"));
		assertEquals("u1@DAT", user(post(null, valid, stale, null)));
		// With no header, the stale parameter is used and the valid cookie is ignored.
		assertEquals(2, post(null, stale, valid, null).getIntValue("status"));
		assertEquals("u1@DAT", user(post(null, null, valid, null)));
		// 第三方token由注册的扩展用户会话提供者验证，用户信息经后台服务读取
		assertEquals("u1@DAT", user(post(null, null, null, "third-u1")));
		// An unknown third-party token leaves the call anonymous rather than refusing it.
		assertEquals("anonymous", user(post(null, null, null, "third-bad")));
		// 线程上已有第三方token的会话时，另一个无效token仍无会话
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("X-Third-Token", "third-u1");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			ExtensionUserSessionProvider third = ObjectContainer.getInstance(ExtensionUserSessionProvider.class);
			assertEquals("u1", third.getCurrentUserSession().getUserId());
			// A session for third-u1 already on the thread does not make the other token yield
			// one.
			assertNull(third.getUserSession("third-bad"));
		} finally {
			RequestContextHolder.resetRequestAttributes();
			// Both resets are needed so u1's session does not stay on this thread for later tests,
			// such as the check that no current session exists.
			ThreadLocalManager.clear();
		}
	}

	@Test
	public void aRequestsSessionDoesNotLeakIntoTheNextRequestOnTheSameThread() throws Exception {
		String token = webApp.login("u1", "pw1").getJSONObject("result").getString("userSessionId");
		// 两个请求都在测试线程上经过滤器和服务端点，不取决于容器把请求交给哪个线程
		assertEquals("u1@DAT", user(whoOnThisThread(token)));
		assertEquals("anonymous", user(whoOnThisThread(null)));
	}

	@Test
	public void loginHelperLogsInByPasswordTokenAndCodeWithAndWithoutCallback() throws Exception {
		// Called directly on the test thread with data area DAT; the returned session carries DAT
		// in its data-area property.
		UserSession session = LoginHelper.login("u1", "pw1", null, "DAT");
		assertEquals("DAT", session.getProperty("Dravedor_ERP_Data_Area"));
		assertEquals("u1@DAT", user(who(session.getUserSessionId())));
		// The overload with a callback answers what the callback returns for the new session, here
		// "u1:DAT".
		assertEquals("u1:DAT", LoginHelper.login("u1", "pw1", null, "DAT", s -> s.getUserId() + ":" + s.getProperty("Dravedor_ERP_Data_Area")));

		// Logging in by an existing token gives back a session with that same id.
		assertEquals(session.getUserSessionId(), LoginHelper.loginByToken(session.getUserSessionId(), null, "DAT").getUserSessionId());
		assertEquals("用户一", LoginHelper.loginByToken(session.getUserSessionId(), null, "DAT", UserSession::getUserName));
		try {
			LoginHelper.loginByToken("no-such-token", null, "DAT");
			fail("不存在的token不能登录");
		} catch (ERPException e) {
			assertEquals("token无效或会话已过期", e.getMessage());
		}

		// The function turns the code into a user id, so "code-u1" becomes "u1".
		LoginHelper.loginByCode("code-u1", code -> code.substring("code-".length()));
		String token = LoginHelper.loginByCode("code-u1", code -> code.substring("code-".length()), UserSession::getUserSessionId);
		assertEquals("u1@DAT", user(who(token)));
		// The disabled u2 and the unknown "nobody" get the same message.
		for (String code : new String[] {"code-u2", "code-nobody"}) {
			try {
				LoginHelper.loginByCode(code, c -> c.substring("code-".length()));
				fail("停用或不存在的用户不能登录");
			} catch (ERPException e) {
				assertEquals("授权码无效或对应的用户不存在", e.getMessage());
			}
		}
		// 没有当前会话时不能登出
		assertNull(UserSession.current());
		try {
			LoginHelper.logout();
			fail("没有会话不能登出");
		} catch (ERPException e) {
			assertTrue(e.getMessage().contains("用户尚未登录或Session已过期"));
		}
	}

	/** 带X-Access-Token请求头、参数、Cookie及第三方token请求头调用WhoService */
	private static JSONObject post(String header, String parameter, String cookie, String thirdToken) throws Exception {
		// Posts straight to the endpoint so each token source can be set on its own or left out.
		HttpURLConnection connection = (HttpURLConnection) new URL(webApp.getBaseUrl() + "/ServiceController").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (header != null)
			connection.setRequestProperty("X-Access-Token", header);
		if (cookie != null)
			connection.setRequestProperty("Cookie", "X-Access-Token=" + cookie);
		if (thirdToken != null)
			connection.setRequestProperty("X-Third-Token", thirdToken);
		// The token parameter is appended to the form body after the URL-encoded command without
		// being encoded itself.
		String body = "request=" + URLEncoder.encode(WHO, "UTF-8")
				+ (parameter == null ? "" : "&X-Access-Token=" + parameter);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return JSON.parseObject(TestWebApp.read(connection));
	}

	/** 如web.xml所配在当前线程处理一个请求：RequestContextListener、ThreadLocalClearFilter、ServiceControllerServlet */
	private static JSONObject whoOnThisThread(String token) throws Exception {
		// Builds the request the same way the container would deliver it: a POST with the command
		// in the request parameter.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ServiceController");
		request.setParameter("request", WHO);
		if (token != null)
			request.addHeader("X-Access-Token", token);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// This stands in for RequestContextListener, and the finally block resets it as that
		// listener would after the request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			// MockFilterChain runs ThreadLocalClearFilter first and then the servlet, matching the
			// web.xml order.
			new MockFilterChain(new ServiceControllerServlet(), new ThreadLocalClearFilter()).doFilter(request, response);
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
		return JSON.parseObject(response.getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * With a null token the call carries no session and is answered with status 2.
	 */
	private static JSONObject logout(String token) throws Exception {
		return webApp.callService(TestWebApp.command(UserSessionService.class.getName(), "logout", "[]", "[]"), token);
	}
}
