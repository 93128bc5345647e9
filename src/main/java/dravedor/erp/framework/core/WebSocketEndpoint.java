/*
 * Registers the /websocket endpoint. Its handshake configurator copies the HttpSession into the
 * endpoint config's user properties. On open, the config goes into the thread-local holder before
 * UserSession.current() is read. A connection with no user session is closed; any other connection
 * is wrapped in a WebSocketModel and added to the WebSocketManager of the user's data area. The
 * model and the data area name are also stored on the Session, so onClose can find and remove the
 * same entry without an EndpointConfig.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * WebSocket服务端点（/websocket）：已登录的客户端连接后加入其账套的WebSocketManager，断开时移除。<br>
 * 握手时把HttpSession放入端点配置的用户属性，连接建立时经WebSocketContextHolder交给HttpContext，由此取得登录的用户会话
 *
 */
public class WebSocketEndpoint extends Endpoint {

	private static Logger log = Logger.getLogger(WebSocketEndpoint.class);

	public static final String PATH = "/websocket";

	/**
	 * 在Web容器的WebSocket服务容器中注册端点
	 */
	public static void register(ServletContext servletContext) {
		// The container publishes its ServerContainer as a servlet context attribute named by the
		// class. When the attribute is absent, registration is skipped with a warning instead of
		// failing startup.
		ServerContainer serverContainer = (ServerContainer) servletContext.getAttribute(ServerContainer.class.getName());
		if (serverContainer == null) {
			log.warn("Web容器不支持WebSocket，消息推送不可用");
			return;
		}
		try {
			serverContainer.addEndpoint(ServerEndpointConfig.Builder.create(WebSocketEndpoint.class, PATH)
					.configurator(new HttpSessionConfigurator()).build());
		} catch (DeploymentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "注册WebSocket端点失败：" + PATH, e);
		}
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		// This must come before UserSession.current(). The finally block clears every property on
		// this thread, not just this key, so a reused container thread starts empty.
		WebSocketContextHolder.setEndpointConfig(config);
		try {
			UserSession userSession = UserSession.current();
			// A null session closes the connection with VIOLATED_POLICY and stores nothing, so
			// onClose later finds no model and does nothing.
			if (userSession == null) {
				session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "用户尚未登录或Session已过期"));
				return;
			}
			String dataArea = userSession.getProperty("Dravedor_ERP_Data_Area");
			WebSocketModel webSocket = new WebSocketModel(session, userSession.getUserId(), userSession.getUserSessionId());
			// Kept on the Session because onClose receives no EndpointConfig and must reach the
			// same model and manager.
			session.getUserProperties().put(WebSocketModel.class.getName(), webSocket);
			session.getUserProperties().put("Dravedor_ERP_Data_Area", dataArea);
			// The manager is fetched per data area, so each area keeps its own set of connections.
			ObjectContainer.getInstance(WebSocketManager.class, dataArea).getWebSocketSet().add(webSocket);
			log.debug(String.format("WebSocket已连接：%s，用户%s，账套%s", userSession.getUserSessionId(), userSession.getUserId(), dataArea));
		} catch (IOException e) {
			// Only session.close can throw IOException in this block.
			log.warn("关闭未登录的WebSocket连接失败", e);
		} finally {
			ThreadLocalManager.clear();
		}
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		// This is null for connections that onOpen closed before storing a model.
		WebSocketModel webSocket = (WebSocketModel) session.getUserProperties().get(WebSocketModel.class.getName());
		if (webSocket != null) {
			WebSocketManager webSocketManager = ObjectContainer.getInstance(WebSocketManager.class,
					(String) session.getUserProperties().get("Dravedor_ERP_Data_Area"));
			if (webSocketManager != null) {
				webSocketManager.getWebSocketSet().remove(webSocket);
			}
		}
	}

	@Override
	public void onError(Session session, Throwable t) {
		log.warn("WebSocket连接出错：" + session.getId(), t);
	}

	/**
	 * 握手时把HttpSession放入端点配置的用户属性
	 */
	public static class HttpSessionConfigurator extends ServerEndpointConfig.Configurator {

		@Override
		public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
			// The API returns a plain Object, and it is null when the request carries no
			// HttpSession.
			HttpSession httpSession = (HttpSession) request.getHttpSession();
			if (httpSession != null) {
				// With no session nothing is stored, so no HttpSession is available to the later
				// user-session lookup.
				sec.getUserProperties().put(HttpSession.class.getName(), httpSession);
			}
		}
	}
}
