/*
 * Holds exception-handling constants; the private constructor blocks instantiation.
 */
package dravedor.erp.framework.exception;

/**
 * 异常处理相关常量
 * 
 */
public final class ExceptionConstants {

    /** 服务调用异常处理策略名称 */
    public static final String SERVICE_EXCEPTION_POLICY = "ServiceExceptionPolicy";

    private ExceptionConstants() {
    }
}
