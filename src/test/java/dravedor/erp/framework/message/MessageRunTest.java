package dravedor.erp.framework.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.WebSocketManager;
import dravedor.erp.test.TestWebApp;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WebSocket消息推送：登录的客户端经真实的WebSocket连接到/websocket，MessageRun按接收者或广播推送
 */
public class MessageRunTest {

	private static TestWebApp webApp;

	/** 一个已登录的客户端连接：会话编号及收到的消息类型 */
	static class Client extends Endpoint {
		String token;
		Session session;
		/**
		 * Messages arrive on a container thread, so a blocking queue lets the test wait for them.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		/**
		 * Released once on close, after closeReason is set.
		 */
		final CountDownLatch closed = new CountDownLatch(1);
		CloseReason closeReason;

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			// Jetty 9.4实现的是WebSocket API 1.0，没有addMessageHandler(Class, Whole)
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					received.add(message);
				}
			});
		}

		@Override
		public void onClose(Session session, CloseReason closeReason) {
			this.closeReason = closeReason;
			closed.countDown();
		}

		/** 收到的消息类型，直到广播的结束标记 */
		List<String> types() throws Exception {
			List<String> types = new ArrayList<>();
			// Stops after "end" is consumed, so messages already read are not seen again.
			for (String type = null; !"end".equals(type);) {
				// A null after 10 seconds means the "end" broadcast never arrived.
				String message = received.poll(10, TimeUnit.SECONDS);
				assertTrue("未收到结束标记：" + types, message != null);
				type = JSON.parseObject(message).getString("type");
				types.add(type);
			}
			return types;
		}
	}

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.<String, String> emptyMap());
		webApp.start();
		webApp.addUsers(new TestWebApp.User("u1", "u1", "pw", 1), new TestWebApp.User("u2", "u2", "pw", 1));
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	/** 经服务端点登录，带着登录所得HttpSession的Cookie连接WebSocket；userId为null时不登录 */
	private static Client connect(String userId) throws Exception {
		Client client = new Client();
		String cookie = null;
		if (userId != null) {
			HttpURLConnection connection = (HttpURLConnection) new URL(webApp.getBaseUrl() + "/ServiceController").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.getOutputStream().write(("request=" + URLEncoder.encode(TestWebApp.loginCommand(userId, "pw"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			// userSessionId from the login reply is the session number used in message addresses.
			client.token = JSON.parseObject(TestWebApp.read(connection)).getJSONObject("result").getString("userSessionId");
			// Only the name=value part of Set-Cookie is sent back; attributes such as Path are
			// dropped.
			cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
		}
		// Effectively-final copy for the configurator.
		String sentCookie = cookie;
		ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
			@Override
			public void beforeRequest(Map<String, List<String>> headers) {
				// Without a cookie there is no logged-in session, and the server closes the
				// connection.
				if (sentCookie != null)
					headers.put("Cookie", Collections.singletonList(sentCookie));
			}
		}).build();
		client.session = ContainerProvider.getWebSocketContainer().connectToServer(client, config,
				URI.create(webApp.getBaseUrl().replace("http:", "ws:") + "/websocket"));
		return client;
	}

	private static int connections() {
		// Counts the live connections the server's manager holds for "DAT".
		return ObjectContainer.getInstance(WebSocketManager.class, "DAT").getWebSocketSet().size();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, then checks once more so a timeout
		// fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static void send(String to, boolean broadcast, String type) {
		MessageObject message = new MessageObject();
		message.to = to;
		message.broadcast = broadcast;
		message.type = type;
		message.content = Collections.singletonMap("text", "内容" + type);
		MessageRun.dispatch(message);
	}

	private static void closeAll(Client... clients) throws Exception {
		for (Client client : clients)
			client.session.close();
		// Waits for the server to drop every connection, so the next test starts from zero.
		waitFor(() -> connections() == 0);
	}

	@Test
	public void sessionUserMultipleRecipientsAndBroadcastAddressing() throws Exception {
		Client a1 = connect("u1");
		Client a2 = connect("u1");
		Client b = connect("u2");
		waitFor(() -> connections() == 3);
		// Recipients are "session,user" pairs joined by "|". "userSessionId" in place of a session
		// number means every session of that user.
		send(a1.token + ",u1", false, "oneSession");
		send("userSessionId,u1", false, "allSessionsOfUser");
		send(a2.token + ",u1|userSessionId,u2", false, "twoRecipients");
		// 会话编号与用户不符时谁也收不到
		send(a1.token + ",u2", false, "mismatch");
		// 列出了接收者的广播，每个连接也只收到一次
		send("userSessionId,u1|userSessionId,u2|" + b.token + ",u2", true, "broadcast");
		// A broadcast with no recipients marks the end, so types() reads everything sent before
		// it.
		send(null, true, "end");
		// a1's first message is checked for its content and for the to field being passed through
		// unchanged.
		JSONObject first = JSON.parseObject(a1.received.poll(10, TimeUnit.SECONDS));
		assertEquals("内容oneSession", first.getJSONObject("content").getString("text"));
		assertEquals(a1.token + ",u1", first.getString("to"));
		// a1 gets neither twoRecipients, which names a2's session, nor mismatch.
		assertEquals(Arrays.asList("allSessionsOfUser", "broadcast", "end"), a1.types());
		assertEquals(Arrays.asList("allSessionsOfUser", "twoRecipients", "broadcast", "end"), a2.types());
		assertEquals(Arrays.asList("twoRecipients", "broadcast", "end"), b.types());
		closeAll(a1, a2, b);
	}

	@Test
	public void closedConnectionsAreRemovedAndAnonymousOnesRefused() throws Exception {
		Client anonymous = connect(null);
		assertTrue(anonymous.closed.await(10, TimeUnit.SECONDS));
		// A connection without a logged-in HttpSession is closed with VIOLATED_POLICY and never
		// counted.
		assertEquals(CloseReason.CloseCodes.VIOLATED_POLICY, anonymous.closeReason.getCloseCode());
		assertEquals(0, connections());

		Client a1 = connect("u1");
		Client a2 = connect("u1");
		waitFor(() -> connections() == 2);
		a1.session.close();
		waitFor(() -> connections() == 1);
		// After a normal close, messages to every u1 session reach only a2.
		send("userSessionId,u1", false, "afterClose");
		send(null, true, "end");
		assertEquals(Arrays.asList("afterClose", "end"), a2.types());
		// 客户端异常断开（不发关闭帧）也会移除
		((org.eclipse.jetty.websocket.jsr356.JsrSession) a2.session).disconnect();
		waitFor(() -> connections() == 0);
	}
}
