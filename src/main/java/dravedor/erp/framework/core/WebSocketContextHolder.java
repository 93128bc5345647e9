/*
 * Stores the current thread's WebSocket EndpointConfig in ThreadLocalManager under a
 * class-qualified key, so the value lasts until that thread's properties are cleared.
 */
package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;

/**
 * 当前线程关联的WebSocket端点配置（其用户属性中保存HttpSession）
 *
 */
public final class WebSocketContextHolder {

	private static final String ENDPOINT_CONFIG_KEY = WebSocketContextHolder.class.getName() + "#EndpointConfig";

	private WebSocketContextHolder() {
	}

	/**
	 * Returns null when nothing has been set on this thread since the last clear.
	 */
	public static EndpointConfig getEndpointConfig() {
		return (EndpointConfig) ThreadLocalManager.getProperty(ENDPOINT_CONFIG_KEY);
	}

	static void setEndpointConfig(EndpointConfig endpointConfig) {
		ThreadLocalManager.setProperty(ENDPOINT_CONFIG_KEY, endpointConfig);
	}
}
