package dravedor.erp.framework.core;

/**
 * 层校验
 */
public interface LayerValidator {
}
