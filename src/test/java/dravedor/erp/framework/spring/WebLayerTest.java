/*
 * Builds a solution under the app layer with a compiled DemoController and a bean-name-mapped
 * Plain controller, turns logging on, and captures the Web logger's messages. It then starts the
 * app and logs in u1 once for all tests. Each DemoController endpoint answers
 * "user/sessionType@dataArea|flag", where the flag tells whether a framework session was open. The
 * tests read these answers to check the @Authorize policies, the error answer for a thrown
 * exception, and the log line and Log_Web row written for each call.
 */
package dravedor.erp.framework.spring;

import static dravedor.erp.framework.core.LayerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 方案web层的控制器经DispatcherServlet按@Authorize访问，异常经服务异常处理策略答出，
 * 每次调用写Web日志行及日志数据库的Log_Web行
 */
public class WebLayerTest {

	/**
	 * For a logged-in u1, /auth answers "u1/User@DAT|false". /fail throws an ERPException whose
	 * message should come back as errmsg.
	 */
	private static final String CONTROLLER = "package demo.web.layers.app.web;\nimport dravedor.erp.framework.spring.*;\n"
			+ "import dravedor.erp.framework.core.ObjectContainer;\nimport dravedor.erp.framework.data.*;\n"
			+ "import dravedor.erp.framework.security.UserSession;\nimport org.springframework.web.bind.annotation.*;\n"
			+ "@RestController public class DemoController {\n static String who(){UserSession s=UserSession.current();\n"
			+ "  return (s==null?\"none\":s.getUserId()+\"/\"+s.getSessionType())+\"@\"+DataAreaHelper.getCurrentDataArea()+\"|\"\n"
			+ "   +(ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession()!=null);}\n"
			+ " @RequestMapping(\"/auth\") @Authorize(policy=AuthorizePolicy.Authenticated) public String auth(){return who();}\n"
			+ " @RequestMapping(\"/anon\") @Authorize(policy=AuthorizePolicy.Anonymous) public String anon(){return who();}\n"
			+ " @RequestMapping(\"/open\") public String open(){return who();}\n"
			+ " @RequestMapping(\"/fail\") @Authorize(policy=AuthorizePolicy.Anonymous) public String fail(){\n"
			+ "  throw new dravedor.erp.framework.exception.ERPException(\"boom\");}\n}\n";

	/** 不经控制器方法处理的请求（按bean名映射的Controller） */
	private static final String PLAIN = "package demo.web.layers.app.web;\n@org.springframework.stereotype.Component(\"/plain\") "
			+ "public class Plain implements org.springframework.web.servlet.mvc.Controller {\n"
			+ " public org.springframework.web.servlet.ModelAndView handleRequest(javax.servlet.http.HttpServletRequest q,"
			+ " javax.servlet.http.HttpServletResponse r) throws Exception {r.getWriter().write(\"plain\");return null;}\n}\n";

	/**
	 * The appender may add lines from other threads while tests stream over the list, and a
	 * copy-on-write list allows that without locking.
	 */
	private static final List<String> webLog = new CopyOnWriteArrayList<String>();
	private static TestWebApp webApp;
	/**
	 * Logged in once in startWebApp and shared by every test.
	 */
	private static String token;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// Swaps the logging-disabled property text for the enabled text, so web calls are logged.
		webApp = new TestWebApp(Collections.singletonMap("<property name=\"dravedor.framework.logging.enable\">false",
				"<property name=\"dravedor.framework.logging.enable\">true"));
		// The solution files and compiled classes must exist before start, when the app loads its
		// layers.
		File app = appDir(new File(webApp.getRoot(), "Project/Server/Layers/app/demo.web"), "Application.xml",
				solutionXml("demo.web.layers.app.WebSolution"));
		compile(new File(app, "binary/classes"), null,
				lifecycleSource("demo.web.layers.app.WebSolution", "dravedor.erp.framework.core.solution.Solution", "web"), CONTROLLER, PLAIN);
		// Added before start so no Web log line is missed; only the rendered message is kept, so
		// no layout is needed.
		Logger.getLogger("dravedor.erp.framework.logging.Web").addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				webLog.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		webApp.start();
		// 在账套DAT中插入用户u1并登录
		webApp.addUsers(new TestWebApp.User("u1", "用户一", "pw1", 1));
		token = webApp.login("u1", "pw1").getJSONObject("result").getString("userSessionId");
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	private static String get(String path, String token, String dataAreaHeader) throws Exception {
		// Controller paths sit under /web. The token and the _dataarea header are sent only when
		// given.
		HttpURLConnection connection = (HttpURLConnection) new URL(webApp.getBaseUrl() + "/web" + path).openConnection();
		if (token != null)
			connection.setRequestProperty("X-Access-Token", token);
		if (dataAreaHeader != null)
			connection.setRequestProperty("_dataarea", dataAreaHeader);
		return TestWebApp.read(connection);
	}

	/**
	 * Refused or failed calls answer JSON with errcode 500; this returns its errmsg.
	 */
	private static String error(String body) {
		JSONObject json = JSON.parseObject(body);
		assertEquals(body, 500, json.getIntValue("errcode"));
		return json.getString("errmsg");
	}

	@Test
	public void controllersOfTheSolutionFollowTheirAuthorizePolicy() throws Exception {
		String refused = "拒绝访问：接口要求完成登录验证，当前未登录或登录已过期";
		assertEquals("u1/User@DAT|false", get("/auth", token, null));
		assertEquals(refused, error(get("/auth", null, null)));
		// 匿名接口：账套取自参数或请求头，只有一个账套时缺省用它；以服务会话运行并打开DravedorSession，结束后移除服务会话
		assertEquals("admin/Service@DAT|true", get("/anon?_dataarea=DAT", null, null));
		assertEquals("admin/Service@DAT|true", get("/anon", null, "DAT"));
		assertEquals("admin/Service@DAT|true", get("/anon", null, null));
		// 应答可能先于afterCompletion到达
		for (int i = 0; i < 20 && ObjectContainer.getInstance(UserSessionManager.class, "DAT").getSession("service_admin") != null; i++)
			Thread.sleep(100);
		// The poll above waits at most 20 × 100 ms = 2 s for the service session to be removed.
		assertNull(ObjectContainer.getInstance(UserSessionManager.class, "DAT").getSession("service_admin"));
		// With a user token, the anonymous endpoint runs as that user rather than as the service
		// session.
		assertEquals("u1/User@DAT|false", get("/anon", token, null));
		// An unknown data area in the header is refused with the same message as a missing one.
		assertEquals("拒绝访问：匿名登录接口缺少账套信息，通过参数_dataarea携带账套信息", error(get("/anon", null, "NODA")));
		// 未标记@Authorize的web层接口：非调试模式下拒绝匿名调用
		assertEquals(refused, error(get("/open", null, null)));
		assertEquals("u1/User@DAT|false", get("/open", token, null));
		// Sets the static debug flag by reflection. The finally block sets it back, so later tests
		// run outside debug mode.
		Field debug = FrameworkEnvironment.class.getDeclaredField("debug");
		debug.setAccessible(true);
		debug.set(null, true);
		try {
			// In debug mode the unmarked endpoint runs with no session at all, not even a service
			// session.
			assertEquals("none@DAT|false", get("/open", null, null));
		} finally {
			debug.set(null, false);
		}
	}

	@Test
	public void aThrowingControllerAnswersItsOwnMessage() throws Exception {
		// The exception's own message comes back as errmsg with errcode 500.
		assertEquals("boom", error(get("/fail", null, null)));
	}

	@Test
	public void eachCallWritesTheWebLogLineAndALogWebRow() throws Exception {
		get("/auth", token, null);
		assertEquals("plain", get("/plain", null, null));
		// A line starts with the server statistics id, a null field, the data area, the path, the
		// user id and name, and the token, and ends with the handler class and method signature.
		assertTrue(webLog.stream().anyMatch(line -> line.startsWith(ServerStat.getStat().getServerStatId() + "|null|DAT|/auth|u1|用户一|" + token + "|")
				&& line.endsWith("|demo.web.layers.app.web.DemoController|String auth()")));
		// Plain is not reached through a controller method, so the user fields and the class and
		// method are null.
		assertTrue(webLog.stream().anyMatch(line -> line.contains("|/plain|null|null|null|") && line.endsWith("|null|null")));
		assertEquals("u1|用户一|demo.web.layers.app.web.DemoController|String auth()",
				row("select userId, userName, classQualifieldName, methodSignature from Log_Web where path = '/auth' and userId = 'u1'"));
		// The /plain row still records DAT as its data area, though it has no user.
		assertEquals("DAT|null", row("select dataArea, classQualifieldName from Log_Web where path = '/plain'"));
		// 日志数据库在环境根目录的Data下
		assertTrue(new File(webApp.getRoot(), "Data/logging/DravedorLog.mv.db").exists());
	}

	/** 日志在日志线程中写入：等到行出现，答出第一行各列以|连接 */
	private static String row(String sql) throws Exception {
		// Rows are written on a log thread, so this retries up to 50 times with 100 ms between
		// tries, about 5 s in all. Each try opens and closes its own session and result set.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			try (SqlSession session = MyBatisUtils.getInstance().openSession(true);
					ResultSet rs = session.getConnection().createStatement().executeQuery(sql)) {
				if (rs.next()) {
					// Joins every column of the first row with '|', for example "DAT|null" for two
					// columns.
					StringBuilder row = new StringBuilder(rs.getString(1));
					for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++)
						row.append('|').append(rs.getString(c));
					return row.toString();
				}
			}
		}
		// A row that never shows up gives null, which makes the caller's assertEquals fail with
		// the expected text.
		return null;
	}
}
