package dravedor.erp.framework.logging;

import dravedor.erp.framework.logging.utils.SingleThreadExecutorUtils;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * 日志数据库写入入口
 *
 */
public final class Log {

	private Log() {
	}

	/**
	 * 写入Web请求日志（Log_Web）
	 */
	public static void logWeb(String serverStartId, String requestUUID, String dataArea, String path, String userId,
			String userName, String clientSessionId, Date startTime, long duration, Method invokeMethod, String remark) {
		if (!SingleThreadExecutorUtils.isLogEnable()) {
			return;
		}
		throw new UnsupportedOperationException("see issue: J30");
	}
}
