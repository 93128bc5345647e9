/*
 * Singleton that logs web-interface exceptions and exceptions returned to the client, both at
 * debug level, so they appear only when debug logging is on.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;

/**
 * 调试跟踪：记录Web接口异常及返回给客户端的异常
 *
 */
public final class SysDebugHelper {

	private static final SysDebugHelper instance = new SysDebugHelper();

	private static Logger logger = Logger.getLogger(SysDebugHelper.class);

	private SysDebugHelper() {
	}

	public static SysDebugHelper getInstance() {
		return instance;
	}

	public void webException(Exception e) {
		logger.debug("Web接口异常", e);
	}

	public void clientCallOut(Exception e) {
		logger.debug("返回客户端的异常", e);
	}
}
