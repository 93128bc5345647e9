package dravedor.erp.framework.core;

/**
 * 二进制（类库）加载器
 */
public interface DravedorBinaryLoader {

	/**
	 * 构造各层的类加载器，加载方案、方案插件及方案扩展的类库
	 */
	void loadBinaries();
}
