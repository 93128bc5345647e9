/*
 * Always throws an ERPException. The first ERPException found along the cause chain is rethrown as
 * it is; otherwise the original is wrapped with a server-error message followed by its own
 * message.
 */
package dravedor.erp.framework.exception;

import java.lang.reflect.InvocationTargetException;

/**
 * Client端应用异常处理handler，将原异常转型。
 * <p>
 * 本工具将在以客户端方式调用服务方法时代理异常，此后产生的异常都将以ERPException形式抛出。
 * </p>
 *
 */
public class ThrowERPExceptionToClientExceptionHandler implements ExceptionHandler {

    /* (non-Javadoc)
     * @see ExceptionHandler#handleException(java.lang.Exception) */
    @Override
    public Exception handleException(Exception exception) {
        ERPException erpEx = null;
        erpEx = toERPException(exception);
        if (erpEx == null) {
            erpEx = new ERPException("服务端调用出错:\n" + exception.getMessage(), exception);
        }
        throw erpEx;
    }

    private static ERPException toERPException(Exception exception) {
        if (exception instanceof ERPException) {
            return (ERPException)exception;
        }
        // Any Exception cause is followed before the InvocationTargetException check. For example,
        // a RuntimeException wrapping ERPException x throws x itself. A cause that is an Error
        // stops the walk.
        Exception cause = exception.getCause() instanceof Exception ? (Exception)exception.getCause() : null;
        if (cause != null) {
            return toERPException(cause);
        }
        if (exception instanceof InvocationTargetException) {
            Throwable t = ((InvocationTargetException)exception).getTargetException();
            if (t instanceof Exception) {
                return toERPException((Exception)t);
            }
        }
        // Null means no ERPException was found along the chain.
        return null;
    }

}
