/*
 * Builds the class loader for one solution plugin and fills it with code from disk.
 * loadSolutionPluginJARs checks the plugin definition and puts a fresh app class loader under the
 * "plg" layer class loader. It then calls loadDependencyJars and loadPluginRepository, and each of
 * them fetches that same loader again by name from ClassLoaderManager. Each helper turns files
 * into URL strings passed to addRepository, and a MalformedURLException is rethrown as an
 * ERPException. The helpers do not check the definition for null, so they rely on the public
 * method having done so first.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;

public class SolutionPluginLibraryLoaderImpl implements SolutionPluginLibraryLoader {

	private static Logger logger = Logger.getLogger(SolutionPluginLibraryLoaderImpl.class);

	@Override
	public void loadSolutionPluginJARs(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(solutionPluginName);
		if (solutionPluginDefinition == null) {
			// Fails fast on an unknown name, before any class loader is touched, because the
			// private helpers below would otherwise dereference a null definition.
			throw new ERPException(String.format("方案插件%s不存在", solutionPluginName));
		}
		logger.info(String.format("加载%s应用%s插件Jar包和依赖文件", solutionPluginDefinition.getSolutionName(),
				solutionPluginDefinition.getName()));

		// 获取方案插件层的类加载器
		LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader("plg");
		LayerAppClassLoader solutionPluginClassLoader = solutionPluginLayerClassLoader
				.getAppClassLoader(solutionPluginName);

		// 设置插件层的类加载器
		if (solutionPluginClassLoader != null) {
			// A loader left by an earlier load of the same name is removed, so a repeated call
			// starts from an empty repository list rather than adding the same jars a second time.
			logger.warn(String.format("方案插件层%s方案插件类加载器重复，已移除", solutionPluginName));
			solutionPluginLayerClassLoader.removeAppClassLoader(solutionPluginName);
		}
		solutionPluginClassLoader = new LayerAppClassLoader(solutionPluginLayerClassLoader, solutionPluginName);
		solutionPluginLayerClassLoader.addAppClassLoader(solutionPluginClassLoader);

		// The thread's context class loader is set to the shared "plg" layer loader, not to the
		// per-plugin loader created above. After this, the dependency jars are added to the
		// repository list ahead of the plugin's own classes or jar.
		Thread.currentThread().setContextClassLoader(solutionPluginLayerClassLoader);

		// 加载方案插件的依赖库Jar包
		loadDependencyJars(solutionPluginName);
		// 加载方案插件的Jar包
		loadPluginRepository(solutionPluginName);
	}

	/**
	 * Scans <pluginBinaryDir>/lib one level deep and registers each jar found with the plugin's
	 * app class loader.
	 */
	private void loadDependencyJars(String solutionPluginName) {
		try {
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class);
			SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
					.getSolutionPlugin(solutionPluginName);

			LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer
					.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("plg");
			LayerAppClassLoader solutionPluginClassLoader = solutionPluginLayerClassLoader
					.getAppClassLoader(solutionPluginName);

			logger.debug(String.format("加载%s方案插件的依赖的Jar包", solutionPluginName));

			// 依赖库Jar包目录
			File solutionPluginLibraryDir = new File(solutionPluginDefinition.getPluginBinaryDir(), "lib");
			// Only plain files whose name ends in lowercase ".jar" are taken, so "x.jar" counts
			// but "x.JAR" and subfolders do not.
			File[] jars = solutionPluginLibraryDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().endsWith(".jar");
				};
			});
			// listFiles returns null when lib is missing or cannot be read; then nothing is added
			// and the log below reports 0.
			if (jars != null) {
				for (File jar : jars) {
					solutionPluginClassLoader.addRepository(jar.toURI().toURL().toString());
				}
			}
			logger.debug(
					String.format("%s方案插件共加载了%s个依赖的Jar包", solutionPluginName, jars == null ? 0 : jars.length));
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案插件依赖的JAR包失败！", solutionPluginName), e);
		}
	}

	/**
	 * 加载方案插件的类库
	 */
	private void loadPluginRepository(String solutionPluginName) {
		// Adds the plugin's own code according to its deployment mode, and a mode other than
		// Source or Package adds nothing.
		try {
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class);
			SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
					.getSolutionPlugin(solutionPluginName);

			LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer
					.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("plg");
			LayerAppClassLoader solutionPluginClassLoader = solutionPluginLayerClassLoader
					.getAppClassLoader(solutionPluginName);

			// 如果当前部署模式为源码部署，则把classes目录作为类加载器的仓库目录
			if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				// In source mode the compiled classes folder from SolutionPluginLocator is used,
				// and it must already exist as a directory.
				File classesDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginClassesDir(solutionPluginDefinition.getSolutionName(), solutionPluginName);
				if (!classesDir.exists() || !classesDir.isDirectory()) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("方案插件%s为源码形式部署，不存在编译输出目录classes", solutionPluginName));
				}
				logger.debug(String.format("加载%s方案插件的字节码%s", solutionPluginName, classesDir.getAbsolutePath()));
				solutionPluginClassLoader.addRepository(classesDir.toURI().toURL().toString());
			} else if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
				// 如果当前部署模式为打包部署，则把Jar包作为类加载器的仓库目录
				String solutionPluginJar = solutionPluginName + ".plugin.jar";
				logger.debug(String.format("加载%s方案插件的Jar包%s", solutionPluginName, solutionPluginJar));

				// For plugin "p1" this is <pluginBinaryDir>/p1.plugin.jar, and it is added without
				// checking that the file exists.
				File solutionPluginJarFile = new File(solutionPluginDefinition.getPluginBinaryDir(), solutionPluginJar);
				solutionPluginClassLoader.addRepository(solutionPluginJarFile.toURI().toURL().toString());
			}

		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案插件的JAR包失败！", solutionPluginName), e);
		}
	}

}
