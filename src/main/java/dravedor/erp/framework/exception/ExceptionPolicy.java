/*
 * Keeps a static registry from name to chain. Chains are registered under a policy name, and
 * handleException looks the name up and runs that chain.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 异常处理策略类.
 * 
 * <p>
 * 本类用于管理异常处理链，采用 Map 进行异常处理链与处理策略名称的映射，相当于一个异常处理链的集合器。
 * </p>
 */
public final class ExceptionPolicy {

    /**
     * 异常处理链集合.
     */
    private static Map<String, ExceptionHandlerChain> handlerChains = new HashMap<String, ExceptionHandlerChain>();
    
    private static Logger log = Logger.getLogger(ExceptionPolicy.class);

    /**
     * 将指定的异常处理链注册到异常处理链集合，未来可以通过对应的名称来获取到该异常处理链
     * 
     * @param policyName 异常处理策略名称
     * @param handlerChain 对应的异常处理链
     */
    public static void registerPolicy(String policyName, ExceptionHandlerChain handlerChain) {
        // Registering a name that already exists replaces its earlier chain.
        handlerChains.put(policyName, handlerChain);
    }

    /**
     * 处理指定的异常，找不到对应策略时抛出ERPException
     * 
     * @param exceptionToHandle 需要处理的异常对象
     * @param policyName 对应的异常处理策略名
     */
    public static void handleException(Exception exceptionToHandle, String policyName) {
        // An unknown name is logged and reported as a WARN ERPException; the original exception
        // goes to no handler.
        if (!handlerChains.containsKey(policyName)) {
            ERPException ex = new ERPException(ERPExceptionType.WARN,
                String.format("找不到名称为%s的异常处理策略", policyName));
            log.error(ex);
            throw ex;
        }
        // The chain's return value is dropped, so this method returns normally unless some handler
        // in the chain throws.
        handlerChains.get(policyName).handleException(exceptionToHandle);
    }
}
