/*
 * Logs an exception and returns it unchanged, so it can precede a handler that converts or throws.
 * An ERPException is logged at the level matching its type; any other exception is logged as an
 * error.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

/**
 * 日志异常处理handler
 * 
 * <p>
 * 本工具可完成向日志中输出异常的功能。
 * </p>
 * 
 */
public class LogExceptionHandler implements ExceptionHandler {

    /** The Constant log. */
    private static Logger log = Logger.getLogger(LogExceptionHandler.class);

    /* (non-Javadoc)
     * @see ExceptionHandler#handleException(java.lang.Exception) */
    @Override
    public Exception handleException(Exception exception) {
        if (exception instanceof ERPException) {
            ERPException ex = (ERPException)exception;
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
        } else {
            log.error("oops, got an exception: ", exception);
        }
        // Returning the same instance lets the next handler in the chain see the original
        // exception.
        return exception;
    }
}
