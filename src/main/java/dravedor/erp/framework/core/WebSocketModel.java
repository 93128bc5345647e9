/*
 * Wraps one client connection together with its user id and user session id, and sends text to it.
 * IO failures are rethrown as ERPException carrying the session id.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;

import javax.websocket.Session;

/**
 * 一个客户端的WebSocket连接
 *
 */
public class WebSocketModel {

	private final Session session;

	private final String userId;

	private final String userSessionId;

	public WebSocketModel(Session session, String userId, String userSessionId) {
		this.session = session;
		this.userId = userId;
		this.userSessionId = userSessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public void sendMessage(String message) {
		try {
			// Serializes sends on this Session so that two threads never write through its
			// blocking basic remote at the same time.
			synchronized (session) {
				session.getBasicRemote().sendText(message);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("WebSocket消息发送失败：%s", userSessionId), e);
		}
	}
}
