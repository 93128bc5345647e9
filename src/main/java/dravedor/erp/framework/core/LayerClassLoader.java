/*
 * Class loader for one layer that holds that layer's application loaders by app name and delegates
 * to them. loadSolutionClass asks the parent chain first, and only then the loader registered
 * under the plugin name, or under the solution name when there is no plugin. findClass,
 * findResource and findResources run after normal parent delegation fails. They walk every
 * registered app loader in map order, so a class present in several apps resolves to whichever
 * loader the map yields first.
 */
package dravedor.erp.framework.core;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 层类加载器，每层一个，按应用名（方案名、插件名）持有本层的应用类加载器。
 * 类加载时先由上级（框架）类加载器加载，再由应用自身的类加载器加载
 */
public class LayerClassLoader extends ClassLoader {

	private final String layerName;

	/**
	 * Concurrent map: adding or removing apps while findClass or findResource iterates does not
	 * break the iteration.
	 */
	private final Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<String, LayerAppClassLoader>();

	/**
	 * Package-private; the layered library loader builds it with the next lower layer's loader as
	 * parent, or the framework loader for the bottom layer.
	 */
	LayerClassLoader(String layerName, ClassLoader parent) {
		super(parent);
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	/**
	 * 获得应用类加载器，不存在时返回null
	 */
	public LayerAppClassLoader getAppClassLoader(String appName) {
		return appClassLoaders.get(appName);
	}

	public void addAppClassLoader(LayerAppClassLoader appClassLoader) {
		// Keyed by the app's own name; registering another loader under that name replaces the old
		// one.
		appClassLoaders.put(appClassLoader.getAppName(), appClassLoader);
	}

	public void removeAppClassLoader(String appName) {
		appClassLoaders.remove(appName);
	}

	/**
	 * 为应用或应用插件加载类：先框架类，再应用自身的类
	 */
	public Class<?> loadSolutionClass(String solutionName, String solutionPluginName, String name, boolean resolve)
			throws ClassNotFoundException {
		Class<?> clazz = null;
		try {
			// A ClassNotFoundException from the parent is swallowed, which leaves clazz null so
			// that the app loader is tried next.
			clazz = getParent().loadClass(name);
		} catch (ClassNotFoundException e) {
			// 非框架类
		}
		if (clazz == null) {
			// The plugin name wins over the solution name. For solution a with plugin p, only the
			// loader registered as p is searched.
			LayerAppClassLoader appClassLoader = getAppClassLoader(
					solutionPluginName != null ? solutionPluginName : solutionName);
			if (appClassLoader == null)
				throw new ClassNotFoundException(name);
			return appClassLoader.loadLocalClass(name, resolve);
		}
		// Only parent-loaded classes are resolved here; for app-loaded classes the resolve flag is
		// passed on instead.
		if (resolve)
			resolveClass(clazz);
		return clazz;
	}

	/**
	 * 在本层的各应用类加载器中查找类
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			try {
				return appClassLoader.loadLocalClass(name, false);
			} catch (ClassNotFoundException e) {
				// 继续查找下一个应用
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * 在本层的各应用类加载器中查找资源，包扫描由此找到应用的类
	 */
	@Override
	protected URL findResource(String name) {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			URL url = appClassLoader.findResource(name);
			if (url != null)
				return url;
		}
		return null;
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		List<URL> urls = new ArrayList<URL>();
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			// Results from all apps are merged rather than stopping at the first match, so package
			// scanning sees entries from every app.
			urls.addAll(Collections.list(appClassLoader.findResources(name)));
		}
		return Collections.enumeration(urls);
	}
}
