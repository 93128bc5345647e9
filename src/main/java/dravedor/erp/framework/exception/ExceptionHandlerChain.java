/*
 * Runs an exception through an ordered list of handlers, feeding each handler's result to the
 * next. All three methods lock the chain instance, so adding or clearing cannot interleave with a
 * pass.
 */
package dravedor.erp.framework.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常处理链
 * 
 * <p>
 * 本类完成逐级传递异常并处理的功能，即异常按照事先定义好的链依次传递给每一个异常处理者，每个处理者的返回结果作为下一个处理者的输入。
 * 
 */
public class ExceptionHandlerChain {

    /** 本异常处理链的异常处理对象列表. */
    private List<ExceptionHandler> handlers = new ArrayList<ExceptionHandler>();

    /**
     * 向Chain中加入异常处理对象
     * 
     * @param handler 异常处理对象
     */
    public synchronized <T extends ExceptionHandler> void addHandler(T handler) {
        handlers.add(handler);
    }

    /**
     * 清空异常处理链
     */
    public synchronized void clearHandlers() {
        handlers.clear();
    }

    /**
     * 处理所发生的异常.
     * 
     * <p>
     * 本方法以异常处理对象在Chain中注册的先后顺序逐个调用异常处理对象的异常处理方法。
     * </p>
     * 
     * @param exception 被处理的异常
     * @return 最终被包装后的异常对象
     */
    synchronized Exception handleException(Exception exception) {

        int limit = handlers.size();
        Exception currentException = exception;
        // An empty chain returns the input unchanged. A handler that throws ends the pass, and its
        // exception propagates to the caller.
        for (int i = 0; i < limit; i++) {
            currentException = handlers.get(i)
                                       .handleException(currentException);
        }

        return currentException;
    }

}
