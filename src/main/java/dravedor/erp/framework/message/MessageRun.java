/*
 * Delivers a MessageObject as JSON text over the open WebSocket connections held by
 * WebSocketManager. dispatch sends a broadcast message once to every connection. Otherwise it
 * splits the to field into recipients and calls sendMessage for each one, which scans the whole
 * connection set for a matching user and, optionally, session.
 */
package dravedor.erp.framework.message;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.WebSocketManager;
import dravedor.erp.framework.core.WebSocketModel;
import dravedor.erp.framework.data.DataAreaHelper;

import java.util.Iterator;
import java.util.Set;

public class MessageRun {
	/**
	 * 派发消息
	 * 
	 * @param messageObject
	 */
	public static void dispatch(MessageObject messageObject) {
		if (messageObject.broadcast) {
			// 广播只发送一次，每个连接收到一份
			sendMessage(null, null, messageObject);
			return;
		}
		// The to field is a '|'-separated list of 'sessionId,userId' pairs. For example,
		// "s1,u1|userSessionId,u2" targets session s1 of u1 and every session of u2. An entry
		// without a comma throws ArrayIndexOutOfBoundsException.
		String[] recipients = messageObject.to.split("[|]");
		for (int i = 0; i < recipients.length; i++) {
			String userSessionId = recipients[i].split(",")[0];
			// The literal placeholder "userSessionId" means no particular session, so sendMessage
			// matches on the user alone.
			if (userSessionId.equals("userSessionId")) {
				userSessionId = null;
			}
			String userId = recipients[i].split(",")[1];

			sendMessage(userId, userSessionId, messageObject);
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param userId
	 * @param userSessionId if null，send to all sessions of the user
	 * @param messageObject
	 */
	public static void sendMessage(String userId, String userSessionId, MessageObject messageObject) {
		String message = JSON.toJSONString(messageObject);
		Set<WebSocketModel> webSocketSet = DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet();
		Iterator<WebSocketModel> it = webSocketSet.iterator();
		while (it.hasNext()) {
			WebSocketModel webSocket = it.next();
			if (messageObject.broadcast == true) {
				webSocket.sendMessage(message);
			} else {
				String thisuserid = webSocket.getUserId();
				if (userSessionId == null) {
					// send to all sessions of the user
					if (thisuserid.equals(userId)) {
						webSocket.sendMessage(message);
					}
				} else {
					String currentUserSessionId = webSocket.getUserSessionId();
					if (userSessionId.equals(currentUserSessionId) && thisuserid.equals(userId)) {
						webSocket.sendMessage(message);
					}
				}
			}
		}
	}

}
