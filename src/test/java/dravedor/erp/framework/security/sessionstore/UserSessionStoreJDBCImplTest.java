/*
 * Runs the web app on the JDBC store and looks up the login's session through a store object built
 * in the test. The session is found while logged in and is gone after logout. The shared round
 * trip then runs on another new store object.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dravedor.erp.test.TestWebApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * session-configuration为JDBC：登录的会话保存在账套数据库的SysUserSession表中
 */
public class UserSessionStoreJDBCImplTest {

	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = StoreFixture.start("JDBC");
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	@Test
	public void sessionsAreKeptInTheDataAreaDatabase() throws Exception {
		String token = StoreFixture.login(webApp);
		// 同一数据库上新建的存储对象也能找到该会话，登出后找不到
		assertEquals("u1", StoreFixture.find(new UserSessionStoreJDBCImpl(), token).getUserId());
		StoreFixture.logout(webApp, token);
		assertNull(StoreFixture.find(new UserSessionStoreJDBCImpl(), token));

		StoreFixture.addGetListAndRemove(new UserSessionStoreJDBCImpl());
	}
}
