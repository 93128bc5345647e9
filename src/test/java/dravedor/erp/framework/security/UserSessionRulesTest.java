/*
 * Tests user and service session rules against a copied web environment whose Config.xml is
 * rewritten per case. copyEnvironment keeps the shipped configuration text and registers a
 * ConfigurationFactory; useConfig writes a changed copy and registers a fresh environment, so
 * providers created afterwards read the new session settings. Providers are tested directly, with
 * the current session picked from thread-local values that each test clears at its end. The
 * bad-settings test restores the Memory store so later tests keep a usable configuration.
 */
package dravedor.erp.framework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.test.TestWebApp;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 会话规则：Memory存储的增删查、X-Access-Token线程变量优先、重复会话、后台服务会话须以service_开头、无效的会话存储配置
 */
public class UserSessionRulesTest {

	private static TestWebApp environment;

	private static String shippedConfig;

	@BeforeClass
	public static void copyEnvironment() throws Exception {
		environment = new TestWebApp(Collections.<String, String> emptyMap());
		shippedConfig = FileUtils.readFileToString(environment.getConfigFile(), StandardCharsets.UTF_8);
		// The configuration factory is registered once; useConfig only replaces the environment.
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		useConfig("Memory", "localhost", "6379");
	}

	/** 以给定的会话存储配置重建运行环境 */
	private static void useConfig(String store, String hostName, String port) throws Exception {
		// Each replace must match the shipped default text exactly; String.replace leaves the text
		// unchanged when it finds no match.
		String config = shippedConfig
				.replace("session.store\">Memory<", "session.store\">" + store + "<")
				.replace("redis.hostname\">localhost<", "redis.hostname\">" + hostName + "<")
				.replace("redis.port\">6379<", "redis.port\">" + port + "<");
		FileUtils.writeStringToFile(environment.getConfigFile(), config, StandardCharsets.UTF_8);
		// Registering a new environment lets providers constructed after this call see the
		// rewritten file.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl());
	}

	@Test
	public void userSessionsAreAddedFoundListedAndRemovedOnceEach() {
		AuthenticationUserSessionProviderImpl provider = new AuthenticationUserSessionProviderImpl();
		UserSession session = new UserSession(SessionType.User, "token-1", "u1");
		provider.addUserSession(session);
		assertSame(session, provider.getUserSession("token-1"));
		assertEquals(Collections.singletonList(session), provider.getUserSessions());
		try {
			// A second session with the same token is refused even for a different user.
			provider.addUserSession(new UserSession(SessionType.User, "token-1", "u2"));
			fail("重复的会话");
		} catch (ERPException e) {
			assertEquals("用户会话重复：token-1", e.getMessage());
		}
		try {
			// The user-session provider accepts only the User type, so even a well-formed service
			// session is refused.
			provider.addUserSession(new UserSession(SessionType.Service, "service_x", "x"));
			fail("服务会话不由用户会话提供者保存");
		} catch (ERPException e) {
			assertEquals(AuthenticationUserSessionProviderImpl.class.getName() + "仅支持User类型会话", e.getMessage());
		}
		// 线程变量X-Access-Token先于请求中的token
		ThreadLocalManager.setProperty("X-Access-Token", "token-1");
		// With X-Access-Token set to token-1 the current session is that one; after removal the
		// lookup gives null rather than an error.
		assertSame(session, provider.getCurrentUserSession());
		provider.removeUserSession("token-1");
		assertNull(provider.getCurrentUserSession());
		assertNull(provider.getUserSession("token-1"));
		assertEquals(Collections.emptyList(), provider.getUserSessions());
		// Clearing stops the thread value from leaking into other tests on the same thread.
		ThreadLocalManager.clear();
	}

	@Test
	public void serviceSessionsMustStartWithServicePrefix() {
		try {
			// The UserSession constructor itself checks the service_ prefix, so a bad id fails
			// before reaching any provider.
			new UserSession(SessionType.Service, "svc", "x");
			fail("服务会话编号须以service_开头");
		} catch (ERPException e) {
			assertEquals("svc并不符合服务标识的设计规范", e.getMessage());
		}
		ServiceUserSessionProviderImpl provider = new ServiceUserSessionProviderImpl();
		UserSession session = new UserSession(SessionType.Service, "service_x", "x");
		provider.addUserSession(session);
		try {
			provider.addUserSession(new UserSession(SessionType.Service, "service_x", "y"));
			fail("重复的服务会话");
		} catch (ERPException e) {
			assertEquals("服务会话重复：service_x", e.getMessage());
		}
		try {
			// The service provider refuses a User session even when its id carries the service_
			// prefix.
			provider.addUserSession(new UserSession(SessionType.User, "service_y", "y"));
			fail("用户会话不由服务会话提供者保存");
		} catch (ERPException e) {
			assertEquals("会话类型错误：service_y", e.getMessage());
		}
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "service_x");
		assertSame(session, provider.getCurrentUserSession());
		// A current id that is not a service id, with no HTTP session, makes the service provider
		// throw rather than return null.
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "token-1");
		try {
			provider.getCurrentUserSession();
			fail("当前线程的会话编号不是服务会话");
		} catch (ERPException e) {
			assertEquals("当前sessionId为token-1，不是标准的后台服务Session，但却没有对应的HttpSession对象！", e.getMessage());
		}
		ThreadLocalManager.clear();
	}

	@Test
	public void badSessionStoreSettingsAreRefusedWithTheirReason() throws Exception {
		// Each row holds store, host, port and the expected message: an unknown store, an empty
		// host, an empty port, and a non-numeric port.
		String[][] cases = {
				{"Mongo", "localhost", "6379", "Config.xml文件dravedor.framework.security.session.store属性值Mongo无效，可选属性值：Memory,Redis,JDBC"},
				{"Redis", "", "6379", "Config.xml文件dravedor.framework.security.session.redis.hostname属性未配置"},
				{"Redis", "localhost", "", "Config.xml文件dravedor.framework.security.session.redis.port属性未配置"},
				{"Redis", "localhost", "63x9", "Config.xml文件dravedor.framework.security.session.redis.port属性值无效"}};
		try {
			for (String[] bad : cases) {
				useConfig(bad[0], bad[1], bad[2]);
				try {
					// Settings are checked when a provider is constructed, so the constructor is
					// what throws.
					new AuthenticationUserSessionProviderImpl();
					fail(bad[3]);
				} catch (ERPException e) {
					assertEquals(bad[3], e.getMessage());
				}
			}
		} finally {
			// finally restores the Memory settings even if a case fails.
			useConfig("Memory", "localhost", "6379");
		}
	}
}
