package dravedor.erp.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动真实的Web应用（web.xml、启动监听器、环境副本），通过HTTP调用服务端点
 */
public class ServiceEndpointTest {

	/** 测试用服务接口，由测试注册到对象容器 */
	public interface RepeatService {
		String repeat(String text, int times);
	}

	private static Server server;
	private static String serviceUrl;

	@BeforeClass
	public static void startWebApp() throws Exception {
		File root = Files.createTempDirectory("dravedor").toFile();
		File container = new File(root, "Project/Server/DravedorERP");
		FileUtils.copyDirectory(new File("Project/Server/DravedorERP"), container);
		File config = new File(container, "WEB-INF/config/Config.xml");
		String xml = FileUtils.readFileToString(config, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(config, xml.replace(
				"<property name=\"dravedor.framework.web.jsoncompress_length\">102400</property>",
				"<property name=\"dravedor.framework.web.jsoncompress_length\">100</property>"), StandardCharsets.UTF_8);
		System.setProperty("g3.dir", root.getAbsolutePath());

		server = new Server(0);
		WebAppContext context = new WebAppContext(container.getAbsolutePath(), "/DravedorERP");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		if (context.getUnavailableException() != null) {
			throw new IllegalStateException(context.getUnavailableException());
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		serviceUrl = "http://localhost:" + port + "/DravedorERP/ServiceController";
		ObjectContainer.registerInstance(RepeatService.class, new RepeatService() {
			@Override
			public String repeat(String text, int times) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < times; i++) {
					sb.append(text);
				}
				return sb.toString();
			}
		});
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	private static JSONObject post(String request) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	private static String command(String className, String methodName, String argTypes, String argValues) {
		return String.format("{\"classType\":\"service\",\"className\":\"%s\",\"methodName\":\"%s\",\"argType\":%s,\"argValue\":%s}",
				className, methodName, argTypes, argValues);
	}

	@Test
	public void serviceMethodRunsAndAnswersItsResult() throws Exception {
		JSONObject response = post(command(RepeatService.class.getName(), "repeat", "[\"String\",\"int\"]", "[\"ab\",3]"));
		assertEquals(0, response.getIntValue("status"));
		assertEquals("Invoke successfully", response.getString("msg"));
		assertEquals("ababab", response.getString("result"));
		assertEquals(false, response.getBooleanValue("compress"));
	}

	@Test
	public void longResultIsCompressed() throws Exception {
		JSONObject response = post(command(RepeatService.class.getName(), "repeat",
				"[\"java.lang.String\",\"int\"]", "[\"0123456789\",20]"));
		assertEquals(0, response.getIntValue("status"));
		assertTrue(response.getBooleanValue("compress"));
		assertTrue(!response.getString("result").contains("0123456789"));
	}

	@Test
	public void throwingServiceMethodAnswersItsMessage() throws Exception {
		JSONObject response = post(command("dravedor.erp.gotmodel.services.GOTService", "getFormByName", "[\"String\"]", "[null]"));
		assertEquals(1, response.getIntValue("status"));
		assertEquals("Invoke failed: 画面的名称为空", response.getString("msg"));
	}

	@Test
	public void malformedOrUnknownRequestFails() throws Exception {
		JSONObject malformed = post("{not a command");
		assertEquals(1, malformed.getIntValue("status"));
		assertEquals("客户端传入的request数据结构不符合通信规范！", malformed.getString("msg"));

		JSONObject unknown = post(command("dravedor.erp.NoSuchService", "call", "[]", "[]"));
		assertEquals(1, unknown.getIntValue("status"));
	}
}
