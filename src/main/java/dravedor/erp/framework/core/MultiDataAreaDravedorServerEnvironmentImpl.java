package dravedor.erp.framework.core;

/**
 * 多数据中心的服务端运行环境
 */
public class MultiDataAreaDravedorServerEnvironmentImpl extends DravedorServerEnvironmentImpl {
}
