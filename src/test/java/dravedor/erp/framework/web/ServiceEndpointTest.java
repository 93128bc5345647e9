/*
 * Starts a full web application once for the class, with the JSON compression threshold lowered
 * from 102400 to 100. It registers an in-memory RepeatService in ObjectContainer and posts service
 * commands over HTTP. Each reply is checked for status, msg, result and the compress flag.
 * Commands are built by TestWebApp.command from a class name, a method name, and JSON arrays of
 * argument type names and values.
 */
package dravedor.erp.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.test.TestWebApp;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动真实的Web应用（web.xml、启动监听器、环境副本），通过HTTP调用服务端点
 */
public class ServiceEndpointTest {

	/** 测试用服务接口，由测试注册到对象容器 */
	public interface RepeatService {
		/**
		 * Returns text repeated times times, which lets a test choose the result length.
		 */
		String repeat(String text, int times);
	}

	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The map swaps one configuration line for another. The new threshold of 100 lies between
		// the 6-character result of "ab" times 3 and the 200-character result of "0123456789"
		// times 20.
		webApp = new TestWebApp(Collections.singletonMap(
				"<property name=\"dravedor.framework.web.jsoncompress_length\">102400</property>",
				"<property name=\"dravedor.framework.web.jsoncompress_length\">100</property>"));
		webApp.start();
		// Registration happens after start and before any test posts, so a command naming
		// RepeatService can reach this instance.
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
		webApp.stop();
	}

	private static JSONObject post(String request) throws Exception {
		return webApp.callService(request, null);
	}

	@Test
	public void serviceMethodRunsAndAnswersItsResult() throws Exception {
		// Argument types here are short names such as String and int. The long-result test uses
		// java.lang.String, so both forms are accepted.
		JSONObject response = post(TestWebApp.command(RepeatService.class.getName(), "repeat", "[\"String\",\"int\"]", "[\"ab\",3]"));
		assertEquals(0, response.getIntValue("status"));
		assertEquals("Invoke successfully", response.getString("msg"));
		assertEquals("ababab", response.getString("result"));
		assertEquals(false, response.getBooleanValue("compress"));
	}

	@Test
	public void longResultIsCompressed() throws Exception {
		JSONObject response = post(TestWebApp.command(RepeatService.class.getName(), "repeat",
				"[\"java.lang.String\",\"int\"]", "[\"0123456789\",20]"));
		assertEquals(0, response.getIntValue("status"));
		assertTrue(response.getBooleanValue("compress"));
		// Once compressed, the repeated digits no longer appear as plain text in result.
		assertTrue(!response.getString("result").contains("0123456789"));
	}

	@Test
	public void malformedUnknownOrThrowingRequestFails() throws Exception {
		// A null form name makes the service method throw. The endpoint answers status 1 and
		// prefixes the exception message with "Invoke failed: ".
		JSONObject throwing = post(TestWebApp.command("dravedor.erp.gotmodel.services.GOTService", "getFormByName", "[\"String\"]", "[null]"));
		assertEquals(1, throwing.getIntValue("status"));
		assertEquals("Invoke failed: 画面的名称为空", throwing.getString("msg"));

		// Text that does not parse as a command gets status 1 and a fixed protocol message,
		// without the "Invoke failed" prefix.
		JSONObject malformed = post("{not a command");
		assertEquals(1, malformed.getIntValue("status"));
		assertEquals("客户端传入的request数据结构不符合通信规范！", malformed.getString("msg"));

		// An unknown service class also gives status 1; only the status is checked.
		JSONObject unknown = post(TestWebApp.command("dravedor.erp.NoSuchService", "call", "[]", "[]"));
		assertEquals(1, unknown.getIntValue("status"));
	}
}
