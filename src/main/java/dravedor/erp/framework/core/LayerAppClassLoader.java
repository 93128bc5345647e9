package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

/**
 * 应用、应用插件及应用扩展的类加载器，类加载委托给所属层的类加载器，
 * 加载时优先使用按类名区分的类加载锁，取不到时锁定本加载器
 */
public class LayerAppClassLoader extends URLClassLoader {

	protected final String layerName;
	protected final String solutionName;
	protected final String solutionPluginName;

	private static final Method classLoadingLockMethod;

	static {
		// Any failure leaves classLoadingLockMethod null, and loading then locks on this loader
		// alone.
		Method lockMethod = null;
		try {
			final Method registerParallel = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable");
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				@Override
				public Void run() {
					registerParallel.setAccessible(true);
					return null;
				}
			});
			registerParallel.invoke(null);
			// The lock method is looked up only after registration succeeds, so a non-null value
			// implies the loader was registered as parallel capable.
			lockMethod = ClassLoader.class.getDeclaredMethod("getClassLoadingLock", String.class);
		} catch (Exception e) {
		}
		classLoadingLockMethod = lockMethod;
	}

	public LayerAppClassLoader(LayerClassLoader layerClassLoader, String appName) {
		// Starts with no URLs; addRepository adds them later. The parent must be the layer loader,
		// because loadClass casts to it.
		super(new URL[0], layerClassLoader);
		this.layerName = layerClassLoader.getLayerName();
		// The layer name selects which definition manager resolves appName. Only app, plg and ext
		// are accepted. A missing definition throws NullPointerException with the given message.
		if ("app".equals(this.layerName)) {
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(appName);
			Objects.requireNonNull(solutionDefinition, String.format("应用【%s】定义未找到，无法构造对应类加载器", appName));
			this.solutionName = solutionDefinition.getSolutionName();
			// solutionPluginName is non-null only for plg, and it is passed to the layer loader
			// with every lookup.
			this.solutionPluginName = null;
		} else if ("plg".equals(this.layerName)) {
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(appName);
			Objects.requireNonNull(solutionPluginDefinition, String.format("应用插件【%s】定义未找到，无法构造对应类加载器", appName));
			this.solutionName = solutionPluginDefinition.getSolutionName();
			this.solutionPluginName = solutionPluginDefinition.getName();
		} else if ("ext".equals(this.layerName)) {
			SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(appName);
			Objects.requireNonNull(solutionExtensionDefinition, String.format("应用扩展【%s】定义未找到，无法构造对应类加载器", appName));
			this.solutionName = solutionExtensionDefinition.getSolutionName();
			this.solutionPluginName = null;
		} else
			throw new ERPException(String.format("%s层不支持%s类加载器", this.layerName, this.getClass().getName()));
	}

	public final void addRepository(String repository) {
		// Add this repository to our underlying class loader
		try {
			// The repository must be a complete URL string. A malformed one becomes
			// IllegalArgumentException with the original exception as cause.
			URL url = new URL(repository);
			super.addURL(url);
		} catch (MalformedURLException e) {
			IllegalArgumentException iae = new IllegalArgumentException("Invalid repository: " + repository);
			iae.initCause(e);
			throw iae;
		}
	}

	@Override
	protected final synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Every lookup is delegated to the layer loader with this loader's solution and plugin
		// names, so the layer loader decides the search order.
		synchronized (this.obtainClassLock(name)) {
			return ((LayerClassLoader) getParent()).loadSolutionClass(this.solutionName, this.solutionPluginName, name, resolve);
		}
	}

	/**
	 * Searches only classes already loaded here and this loader's own URLs, never the parent. A
	 * miss in both throws ClassNotFoundException.
	 */
	final Class<?> loadLocalClass(String name, boolean resolve) throws ClassNotFoundException {
		Class clazz = null;
		clazz = findLoadedClass(name);
		if (clazz == null) {
			try {
				clazz = findClass(name);
			} catch (ClassNotFoundException e) {
				// Ignore
			}
		}
		if (clazz != null) {
			if (resolve)
				resolveClass(clazz);
			return clazz;
		} else
			throw new ClassNotFoundException(name);
	}

	public final String getLayerName() {
		return layerName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionPluginName() {
		return solutionPluginName;
	}
	
	@Deprecated
	public final String getAppName() {
		// app and ext loaders report the solution name, plg loaders the plugin name.
		if ("app".equals(this.layerName) || "ext".equals(this.layerName)) {
			return this.solutionName;
		} else
			return this.solutionPluginName;
	}

	Class<?> findLoadedLocalClass(String name) {
		return this.findLoadedClass(name);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}

	void resolveLocalClass(Class<?> clazz) {
		this.resolveClass(clazz);
	}

	/**
	 * Falls back to this loader when the per-name lock is unavailable or the reflective call
	 * fails.
	 */
	private Object obtainClassLock(String className) {
		if (classLoadingLockMethod != null) {
			try {
				return classLoadingLockMethod.invoke(this, className);
			} catch (Exception e) {
				return this;
			}
		} else
			return this;
	}

	@Override
	public String toString() {
		return "LayerAppClassLoader [appName=" + solutionName + "]@" + Integer.toHexString(hashCode());
	}
}
