package dravedor.erp.framework.core;

/**
 * 二进制（类库）加载器
 */
public interface DravedorBinaryLoader {
}
