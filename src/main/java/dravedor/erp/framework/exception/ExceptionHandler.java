package dravedor.erp.framework.exception;

/**
 * 异常处理者接口
 * 
 * <p>
 * 异常处理链中的每个处理者实现本接口，返回的异常作为下一个处理者的输入。
 * </p>
 * 
 */
public interface ExceptionHandler {

    /**
     * 处理异常
     * 
     * @param exception 被处理的异常
     * @return 处理（包装）后的异常
     */
    Exception handleException(Exception exception);
}
