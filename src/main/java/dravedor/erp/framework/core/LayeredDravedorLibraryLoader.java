package dravedor.erp.framework.core;

/**
 * 按层加载类库
 */
public class LayeredDravedorLibraryLoader implements DravedorBinaryLoader {
}
