/*
 * Runs the web app on the Redis store at localhost:6379 and looks up the login's session through
 * store objects built in the test. The session is found while logged in and is gone after logout.
 * The shared round trip then runs on another new store object.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dravedor.erp.test.TestWebApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * session-configuration为Redis（localhost:6379上的redis-server）：登录的会话保存在Redis中
 */
public class UserSessionStoreRedisImplTest {

	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = StoreFixture.start("Redis");
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	@Test
	public void sessionsAreKeptInRedis() throws Exception {
		String token = StoreFixture.login(webApp);
		// 同一Redis上新建的存储对象也能找到该会话，登出后找不到
		assertEquals("u1", StoreFixture.find(new UserSessionStoreRedisImpl("localhost", 6379, null), token).getUserId());
		StoreFixture.logout(webApp, token);
		assertNull(StoreFixture.find(new UserSessionStoreRedisImpl("localhost", 6379, ""), token));

		StoreFixture.addGetListAndRemove(new UserSessionStoreRedisImpl("localhost", 6379, null));
	}
}
