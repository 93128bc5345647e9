/*
 * Holds one data area's open connections in a CopyOnWriteArraySet, so iterating the set is not
 * disturbed by concurrent adds and removes.
 */
package dravedor.erp.framework.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 账套内已连接的WebSocket管理
 *
 */
public class WebSocketManager {

	private final Set<WebSocketModel> webSocketSet = new CopyOnWriteArraySet<>();

	public Set<WebSocketModel> getWebSocketSet() {
		return webSocketSet;
	}
}
