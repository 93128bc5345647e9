/*
 * Shared steps for the session store tests. start brings up a test web app whose configuration
 * names the given store and adds user u1 to DAT. login and logout go through the service endpoint.
 * find and addGetListAndRemove work on a store object the caller builds, and each runs its store
 * calls between starting and ending data area DAT on the same keyed DataAreaSwitcher. The end call
 * sits in a finally block, so the thread leaves DAT even when an assertion fails.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.test.TestWebApp;

import java.util.Collections;
import java.util.UUID;

/**
 * 会话存储测试共用：以给定的会话存储启动Web应用并在账套DAT中加入用户u1，经服务端点登录登出，检查一个存储对象
 */
class StoreFixture {

	static TestWebApp start(String store) throws Exception {
		// The one map entry pairs the configuration text naming the Memory store with the same
		// text naming the given store, so start("JDBC") turns session.store">Memory< into
		// session.store">JDBC<.
		TestWebApp webApp = new TestWebApp(Collections.singletonMap("session.store\">Memory<", "session.store\">" + store + "<"));
		webApp.start();
		// The last argument 1 is the value the session service test gives to enabled users; its u2
		// with 0 is refused as disabled.
		webApp.addUsers(new TestWebApp.User("u1", null, "pw1", 1));
		return webApp;
	}

	static String login(TestWebApp webApp) throws Exception {
		JSONObject login = webApp.login("u1", "pw1");
		// Status 0 is success; the whole response is the failure message, so a refused login shows
		// its reason.
		assertEquals(login.toJSONString(), 0, login.getIntValue("status"));
		return login.getJSONObject("result").getString("userSessionId");
	}

	static void logout(TestWebApp webApp, String token) throws Exception {
		assertEquals(0, webApp.callService(TestWebApp.command(UserSessionService.class.getName(), "logout", "[]", "[]"), token).getIntValue("status"));
	}

	/** 在账套DAT中按编号读取会话 */
	static UserSession find(UserSessionStore store, String sessionId) {
		// Without this call the store is not working inside DAT; without the matching end call in
		// the finally block, later code on this thread would still run in DAT.
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea("DAT");
		try {
			return store.getUserSession(sessionId);
		} finally {
			endUsingDat();
		}
	}

	/** 在账套DAT中增加、读取、列出、移除一个会话 */
	static void addGetListAndRemove(UserSessionStore store) {
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea("DAT");
		try {
			// A random id keeps this session apart from the one created by login.
			UserSession session = new UserSession(SessionType.User, UUID.randomUUID().toString(), "u9");
			session.setProperty("Dravedor_ERP_Data_Area", "DAT");
			store.addUserSession(session);
			UserSession read = store.getUserSession(session.getUserSessionId());
			assertEquals("u9", read.getUserId());
			assertEquals("DAT", read.getProperty("Dravedor_ERP_Data_Area"));
			// Matching by id rather than by count allows other sessions to be in the same store.
			assertTrue(store.getUserSessions().stream().anyMatch(s -> s.getUserSessionId().equals(session.getUserSessionId())));
			store.removeUserSession(session.getUserSessionId());
			// After removal, getUserSession answers null rather than throwing.
			assertNull(store.getUserSession(session.getUserSessionId()));
			assertFalse(store.getUserSessions().stream().anyMatch(s -> s.getUserSessionId().equals(session.getUserSessionId())));
		} finally {
			endUsingDat();
		}
	}

	private static void endUsingDat() {
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea("DAT");
	}
}
