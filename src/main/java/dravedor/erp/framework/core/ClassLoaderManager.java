package dravedor.erp.framework.core;

/**
 * 类加载器管理：框架类加载器及每层一个的层类加载器
 */
public interface ClassLoaderManager {

	/**
	 * 获得层类加载器，层未加载时返回null
	 * 
	 * @param layerName 层名，如app、plg、ext
	 */
	LayerClassLoader getLayerClassLoader(String layerName);

	/**
	 * 加入层类加载器，同名的层类加载器被替换
	 */
	void addLayerClassLoader(LayerClassLoader layerClassLoader);

	/**
	 * 获得加载框架类的类加载器
	 */
	ClassLoader getFrameworkClassLoader();
}
