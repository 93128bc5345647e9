/*
 * Forwards each logging call to a log4j 1.2 Logger for the same class or name, offering debug,
 * info, warn and error with an optional Throwable and fatal only with one. Instances come only
 * from the static getLogger methods, since the constructor is private.
 */
package dravedor.erp.framework.logging;

/**
 * 框架日志，委托给log4j 1.2 API
 *
 */
public class Logger {

	private final org.apache.log4j.Logger logger;

	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	/**
	 * Each call creates a new wrapper, but log4j hands back its own single logger for a given
	 * name, so wrappers for one class share level and appenders.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public static Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}
}
