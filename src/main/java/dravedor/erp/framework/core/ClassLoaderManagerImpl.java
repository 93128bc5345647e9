/*
 * Registry of layer class loaders keyed by layer name, filled while libraries load layer by layer.
 * The framework loader is the one that loaded this class.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按层名保存层类加载器，层类加载器由按层加载类库的加载器构造
 */
public class ClassLoaderManagerImpl implements ClassLoaderManager {

	private final Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<String, LayerClassLoader>();

	@Override
	public LayerClassLoader getLayerClassLoader(String layerName) {
		return layerClassLoaders.get(layerName);
	}

	@Override
	public void addLayerClassLoader(LayerClassLoader layerClassLoader) {
		// A loader with the same layer name replaces the earlier one.
		layerClassLoaders.put(layerClassLoader.getLayerName(), layerClassLoader);
	}

	@Override
	public ClassLoader getFrameworkClassLoader() {
		return ClassLoaderManagerImpl.class.getClassLoader();
	}
}
