/*
 * Logs each exception at a level chosen from it and returns the same exception unchanged. An
 * ERPException is logged at the level matching its type, and any other type, including null, is
 * logged at error. A Hibernate ConstraintViolationException is logged only at debug, and every
 * other exception at error.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LogExceptionHandler;
import dravedor.erp.framework.logging.Logger;

import org.hibernate.exception.ConstraintViolationException;

public class AlterLogLevelLogExceptionHandler extends LogExceptionHandler{
	/**
	 * The logger is taken under LogExceptionHandler's class, so output appears in that category
	 * rather than this subclass's.
	 */
	private static Logger log = Logger.getLogger(LogExceptionHandler.class);
	
	@Override
	public Exception handleException(Exception exception) {
		if (exception instanceof ERPException) {
			ERPException ex = (ERPException) exception;
			ERPExceptionType type = ex.getType();
			if (type == ERPExceptionType.DEBUG) {
				log.debug("oops, got an ERPException: ", ex);
			} else if (type == ERPExceptionType.INFO) {
				log.info("oops, got an ERPException: ", ex);
			} else if (type == ERPExceptionType.WARN) {
				log.warn("oops, got an ERPException: ", ex);
			} else if (type == ERPExceptionType.ERROR) {
				log.error("oops, got an ERPException: ", ex);
			} else if (type == ERPExceptionType.FATAL) {
				log.fatal("oops, got an ERPException: ", ex);
			} else {
				log.error("oops, got an ERPException: ", ex);
			}
		} else if (exception instanceof ConstraintViolationException) {
			log.debug("oops, got an exception: ", exception);
		} else {
			log.error("oops, got an exception: ", exception);
		}
		return exception;
	}
	
}
