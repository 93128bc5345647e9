package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按层名保存层类加载器，首次取用时以框架类加载器为上级创建
 */
public class ClassLoaderManagerImpl implements ClassLoaderManager {

	private final Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<String, LayerClassLoader>();

	@Override
	public LayerClassLoader getLayerClassLoader(String layerName) {
		return layerClassLoaders.computeIfAbsent(layerName,
				name -> new LayerClassLoader(name, getFrameworkClassLoader()));
	}

	@Override
	public ClassLoader getFrameworkClassLoader() {
		return ClassLoaderManagerImpl.class.getClassLoader();
	}
}
