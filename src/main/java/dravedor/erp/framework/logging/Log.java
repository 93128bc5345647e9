/*
 * Builds a Log_Web record from one web request and submits its database insert to
 * SingleThreadExecutorUtils, so the caller does not wait on the write. The insert uses a MyBatis
 * session with auto-commit and the statement named after Log_Web plus .insert; failures are only
 * logged.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.logging.utils.SingleThreadExecutorUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;

import org.apache.ibatis.session.SqlSession;

/**
 * 日志数据库写入入口
 *
 */
public final class Log {

	private static Logger logger = Logger.getLogger(Log.class);

	private Log() {
	}

	/**
	 * 写入Web请求日志（Log_Web），在日志线程中插入日志数据库
	 */
	public static void logWeb(String serverStartId, String requestUUID, String dataArea, String path, String userId,
			String userName, String clientSessionId, Date startTime, long duration, Method invokeMethod, String remark) {
		// Nothing is built when logging is disabled.
		if (!SingleThreadExecutorUtils.isLogEnable()) {
			return;
		}
		// Duration is in milliseconds: a start of 10:00:00.000 plus 250 gives an end of
		// 10:00:00.250.
		Date endTime = new Date(startTime.getTime() + duration);
		Log_Web log = new Log_Web();
		log.setServerStartId(serverStartId);
		log.setRequestUUID(requestUUID);
		log.setDataArea(dataArea);
		log.setPath(path);
		log.setUserId(userId);
		log.setUserName(userName);
		log.setClientSessionId(clientSessionId);
		log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
		// Each instant is stored three ways: millisecond text, SQL date and SQL time.
		log.setStartDate(new java.sql.Date(startTime.getTime()));
		log.setStartTime(new Time(startTime.getTime()));
		log.setEndDateTime(DateTimeUtils.formatToMillisecond(endTime));
		log.setEndDate(new java.sql.Date(endTime.getTime()));
		log.setEndTime(new Time(endTime.getTime()));
		log.setDuration(BigDecimal.valueOf(duration));
		// Class and method stay unset when no method is given.
		if (invokeMethod != null) {
			log.setClassQualifieldName(invokeMethod.getDeclaringClass().getName());
			log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));
		}
		log.setRemark(remark);
		SingleThreadExecutorUtils.submitTask(() -> insert(Log_Web.class.getName() + ".insert", log));
	}

	private static void insert(String statement, Object record) {
		// openSession(true) auto-commits, and try-with-resources closes the session even when the
		// insert throws.
		try (SqlSession session = MyBatisUtils.getInstance().openSession(true)) {
			session.insert(statement, record);
		} catch (Exception e) {
			logger.error(String.format("写入日志数据库失败：%s", statement), e);
		}
	}
}
