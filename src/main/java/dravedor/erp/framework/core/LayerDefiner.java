package dravedor.erp.framework.core;

/**
 * 层定义器
 */
public interface LayerDefiner {
}
