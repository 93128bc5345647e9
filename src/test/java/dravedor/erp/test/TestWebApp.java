/*
 * Builds a throwaway copy of the repository's Project directory in a temp folder, patches its
 * Config.xml, and runs the DravedorERP web app from that copy in embedded Jetty for tests. The
 * constructor must run first, because it creates root and sets g3.dir. start() then fills baseUrl,
 * which callService and login depend on. addUsers seeds SysUser rows directly on the test thread,
 * and the static command builders produce the JSON that callService posts as the form field
 * "request".
 */
package dravedor.erp.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.df.basedata.layers.sys.tables.SysUser;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.services.UserSessionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * 测试用：把仓库中的环境复制到临时目录（g3.dir），在嵌入的Jetty中启动真实的Web应用
 */
public class TestWebApp {

	/** 插入账套DAT的SysUser表的一个用户 */
	public static class User {
		/**
		 * addUsers copies these values one-to-one into SysUser setters.
		 */
		final String userId;
		final String userName;
		final String password;
		final int enabled;

		public User(String userId, String userName, String password, int enabled) {
			this.userId = userId;
			this.userName = userName;
			this.password = password;
			this.enabled = enabled;
		}
	}

	/**
	 * Each instance gets a new temp directory, and every other path is derived from it.
	 */
	private final File root;
	private Server server;
	/**
	 * Stays null until start() runs, so callService needs start() first.
	 */
	private String baseUrl;

	/**
	 * 复制环境；configReplacements中每一项把Config.xml中的key文本替换为value文本
	 */
	public TestWebApp(Map<String, String> configReplacements) throws Exception {
		root = Files.createTempDirectory("dravedor").toFile();
		// "Project" is relative, so it resolves against the JVM working directory.
		FileUtils.copyDirectory(new File("Project"), new File(root, "Project"));
		File config = getConfigFile();
		String xml = FileUtils.readFileToString(config, StandardCharsets.UTF_8);
		// Keys are applied in map iteration order, and each is checked against the already patched
		// text. With an ordered map {"A":"B","B":"C"}, "A" becomes "B", and then every "B",
		// including the new one, becomes "C".
		for (Map.Entry<String, String> replacement : configReplacements.entrySet()) {
			if (!xml.contains(replacement.getKey())) {
				throw new IllegalArgumentException("Config.xml中没有：" + replacement.getKey());
			}
			// String.replace changes every occurrence, not just the first.
			xml = xml.replace(replacement.getKey(), replacement.getValue());
		}
		FileUtils.writeStringToFile(config, xml, StandardCharsets.UTF_8);
		// This is a JVM-wide property, so a later instance overwrites it for everyone.
		System.setProperty("g3.dir", root.getAbsolutePath());
	}

	public File getRoot() {
		return root;
	}

	public File getContainerDir() {
		return new File(root, "Project/Server/DravedorERP");
	}

	public File getConfigFile() {
		return new File(getContainerDir(), "WEB-INF/config/Config.xml");
	}

	/** 启动，返回 http://localhost:port/DravedorERP */
	public String start() throws Exception {
		// Port 0 lets the OS choose a free port, and the real port is read back once the server
		// has started.
		server = new Server(0);
		WebAppContext context = new WebAppContext(getContainerDir().getAbsolutePath(), "/DravedorERP");
		// With parent-first loading, the web app uses the test classpath's classes, so static
		// framework state is shared with this test thread.
		context.setParentLoaderPriority(true);
		// Makes a deployment failure propagate out of server.start() instead of leaving the
		// context unavailable.
		context.setThrowUnavailableOnStartupException(true);
		// 容器的WebSocket支持（jetty:run的插件自带）
		WebSocketServerContainerInitializer.configure(context, null);
		server.setHandler(context);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		baseUrl = "http://localhost:" + port + "/DravedorERP";
		return baseUrl;
	}

	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** 向服务端点POST一个Command，返回应答JSON */
	public JSONObject callService(String request, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/ServiceController").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The token header is sent only when a token is given; login passes null.
		if (token != null) {
			connection.setRequestProperty("X-Access-Token", token);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return JSON.parseObject(read(connection));
	}

	/** 以后台服务会话在账套DAT中插入用户，之后测试线程不再使用该会话 */
	public void addUsers(User... users) {
		addUsers("DAT", users);
	}

	public void addUsers(String dataArea, User... users) {
		ServiceGuard.ensureFrameworkPolicy("service_tester", dataArea);
		DravedorSessionTemplate.run(() -> {
			for (User each : users) {
				SysUser user = new SysUser();
				user.init();
				user.setUserId(each.userId);
				user.setUserName(each.userName);
				user.setPassword(each.password);
				user.setEnabled(each.enabled);
				user.insert();
			}
		});
		// Ends use of the data area and clears thread locals after the inserts, so the test thread
		// keeps no session afterwards.
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
		ThreadLocalManager.clear();
	}

	/** 经服务端点登录账套DAT，返回应答JSON */
	public JSONObject login(String userId, String password) throws Exception {
		return callService(loginCommand(userId, password), null);
	}

	/** 拼出登录账套DAT的Command报文 */
	public static String loginCommand(String userId, String password) {
		return loginCommand(userId, password, "DAT");
	}

	public static String loginCommand(String userId, String password, String dataArea) {
		// The four type names match the four values positionally. For example,
		// loginCommand("u","p") sends the argValue ["u","p",null,"DAT"].
		return command(UserSessionService.class.getName(), "login", "[\"String\",\"String\",\"Object\",\"String\"]",
				JSON.toJSONString(new Object[] {userId, password, null, dataArea}));
	}

	/** 读取应答体，状态码非200时读错误流 */
	public static String read(HttpURLConnection connection) throws Exception {
		// Any status below 400 reads the normal stream, and 400 or above reads the error stream. A
		// null error stream yields "".
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop stops on -1 at end of stream, and also on a 0-byte read.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** 拼出服务端点的Command报文 */
	public static String command(String className, String methodName, String argTypes, String argValues) {
		// argTypes and argValues are spliced in raw, so they must already be JSON arrays.
		// className and methodName are placed inside quotes without escaping.
		return String.format("{\"classType\":\"service\",\"className\":\"%s\",\"methodName\":\"%s\",\"argType\":%s,\"argValue\":%s}",
				className, methodName, argTypes, argValues);
	}
}
