/*
 * Converts any exception into an ERPException and always throws it, so as a chain handler it ends
 * the pass and never returns. handleException logs the input. toERPException then classifies it:
 * Hibernate constraint and stale-state failures get a fixed error code, and a NullPointerException
 * becomes a WARN exception. Wrapped exceptions are unwrapped recursively before anything else is
 * tried.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;

public class ERPDefaultExceptionHandlerImpl implements ExceptionHandler {

    private static Logger log = Logger.getLogger(ERPDefaultExceptionHandlerImpl.class);

    @Override
    public Exception handleException(Exception exception) {
        ERPException erpEx = null;
        log.error(exception);

        erpEx = toERPException(exception);
        // toERPException yields null only when it reaches a null throwable, for example an
        // ExecutionException with no cause; the generic server-error message then wraps the
        // original.
        if (erpEx == null) {
            erpEx = new ERPException("服务端调用出错", exception);
        }
        throw erpEx;
    }

    private static ERPException toERPException(Throwable exception) {
        if (exception == null) {
            return null;
        }
        if (exception instanceof ConstraintViolationException) {
            ConstraintViolationException ex = (ConstraintViolationException)exception;
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.ConstraintViolationException");
            // The message comes from the underlying SQL exception rather than from the Hibernate
            // wrapper.
            e.setMessage(ex.getSQLException().getMessage());
            return e;
        } else if (exception instanceof StaleObjectStateException) {
            StaleObjectStateException ex = (StaleObjectStateException)exception;
            ERPException e = new ERPException(ex);
            e.setErrorCode("hibernate.StaleObjectStateException");
            e.setMessage(ex.getMessage());
            return e;
        } else if (exception instanceof NullPointerException) {
            exception.printStackTrace();
            return new ERPException(ERPExceptionType.WARN, "空指针异常");
        } else {
            // Causes are checked before the ERPException test. An ERPException wrapping an
            // InvocationTargetException whose target is a ConstraintViolationException therefore
            // ends with code hibernate.ConstraintViolationException, not as the outer exception.
            Throwable cause = exception.getCause();
            if (cause instanceof ERPException) {
                return toERPException(cause);
            }
            if (cause instanceof ExecutionException) {
                return toERPException(cause.getCause());
            }
            if (cause instanceof InvocationTargetException) {
                return toERPException(((InvocationTargetException)cause).getTargetException());
            }
            if (exception instanceof ERPException) {
                return (ERPException)exception;
            }
            return new ERPException(exception);
        }
    }
}
