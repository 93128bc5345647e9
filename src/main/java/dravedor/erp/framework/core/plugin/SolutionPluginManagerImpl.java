/*
 * Keeps one SolutionPlugin instance per plugin name in a map and runs its lifecycle. initialize
 * creates the instance on first use by loading the definition's plugin class through the plugin's
 * app class loader in the "plg" layer, so that loader must already exist and hold the plugin code.
 * It then calls registerObjects and initialize on the instance. For package-deployed plugins,
 * creating an instance copies its frontend folder into the client layers folder, and destroying it
 * deletes that copy. destroy() tears every instance down and sets the map to null, after which
 * registerObjects throws.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SolutionPluginManagerImpl implements SolutionPluginManager {

	private static Logger logger = Logger.getLogger(SolutionPluginManagerImpl.class);

	/**
	 * Map from plugin name to live instance; it is null only after destroy().
	 */
	private Map<String, SolutionPlugin> solutionPlugins;

	public SolutionPluginManagerImpl() {
		this.solutionPlugins = new HashMap<String, SolutionPlugin>();
	}

	/**
	 * Only checks state: throws when the manager has been destroyed or when an instance for the
	 * name is already held, and otherwise does nothing.
	 */
	@Override
	public void registerObjects(String solutionPluginName) {
		if (this.solutionPlugins == null) {
			throw new ERPException("方案插件管理器未初始化");
		}
		SolutionPlugin solutionPlugin = this.solutionPlugins.get(solutionPluginName);
		if (solutionPlugin != null) {
			throw new ERPException(String.format("%s方案插件实例重复", solutionPluginName));
		}
	}

	@Override
	public void initialize(String solutionPluginName) {
		// An existing instance is reused, so a second call for the same name runs registerObjects
		// and initialize on it again instead of creating a new one.
		SolutionPlugin solutionPlugin = this.solutionPlugins.get(solutionPluginName);
		if (solutionPlugin == null) {
			solutionPlugin = createSolutionPlugin(solutionPluginName);
			this.solutionPlugins.put(solutionPluginName, solutionPlugin);
		}

		// 方案插件注册托管对象
		logger.info(String.format("注册%s方案插件中的托管对象", solutionPluginName));
		solutionPlugin.registerObjects();

		// 方案插件初始化
		logger.info(String.format("初始化%s方案插件", solutionPluginName));
		solutionPlugin.initialize();

	}

	@Override
	public void destroy() {
		if (this.solutionPlugins == null) {
			return;
		}
		// Values are copied to an array first because destroy(name) removes entries from the map,
		// which would break iteration over its live values view.
		SolutionPlugin[] solutionPlugins = this.solutionPlugins.values()
				.toArray(new SolutionPlugin[this.solutionPlugins.size()]);
		for (SolutionPlugin solutionPlugin : solutionPlugins) {
			SolutionPluginDefinition solutionPluginDefinition = solutionPlugin.getSolutionPluginDefinition();
			// 销毁方案插件
			destroy(solutionPluginDefinition.getName());
		}
		this.solutionPlugins = null;
	}

	@Override
	public void destroy(String pluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		// Returns before touching the map when the definition is gone, so that instance is neither
		// destroyed nor removed here.
		if (!solutionPluginDefinitionManager.solutionPluginExists(pluginName)) {
			return;
		}
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(pluginName);
		try {
			SolutionPlugin solutionPluginInstance = this.solutionPlugins.get(pluginName);
			if (solutionPluginInstance != null) {
				solutionPluginInstance.destroy();
			}
		} catch (Exception e) {
			logger.warn(String.format("方案插件%s销毁事件执行异常", pluginName), e);
		} finally {
			// Removal runs in finally, so a plugin whose destroy throws is still dropped from the
			// map, and the exception is only logged.
			this.solutionPlugins.remove(pluginName);
		}

		// 删除方案插件前端资源目录
		if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
			// Same target that createSolutionPlugin copies into; for solution "s1" and plugin "p1"
			// it is <dravedor>/Project/Client/DravedorERP/layers/plg/s1/p1. A plain file at that
			// path is deleted too, and IO failures are only logged.
			File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
					String.format("Project/Client/DravedorERP/layers/%s/%s/%s", "plg",
							solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));

			if (targetFrontendDir.exists()) {
				try {
					if (targetFrontendDir.isDirectory()) {
						FileUtils.deleteDirectory(targetFrontendDir);
					} else {
						Files.delete(targetFrontendDir.toPath());
					}
				} catch (IOException e) {
					logger.warn(String.format("删除方案插件【%s】前端资源目录错误", solutionPluginDefinition.getName()), e);
				}
			}
		}
	}

	private SolutionPlugin createSolutionPlugin(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

		Class solutionPluginClass;
		SolutionPlugin solutionPlugin;

		try {
			LayerAppClassLoader solutionPluginClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("plg")
					.getAppClassLoader(solutionPluginName);
			solutionPluginClass = solutionPluginClassLoader.loadClass(solutionPluginDefinition.getSolutionPluginClass());
			// newInstance needs an accessible no-argument constructor; a missing class or a failed
			// construction becomes an ERPException, and nothing is put in the map.
			solutionPlugin = (SolutionPlugin) solutionPluginClass.newInstance();
			// 方案插件设置方案插件定义
			solutionPlugin.setSolutionPluginDefinition(solutionPluginDefinition);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new ERPException("根据解析的方案插件加载实际的方案插件实现类时出现错误", e);
		}

		// 复制方案插件前端资源目录
		if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
			// Copying only happens when <pluginDir>/frontend is a directory.
			File frontendDir = new File(solutionPluginDefinition.getSolutionPluginDir(), "frontend");
			if (frontendDir.exists() && frontendDir.isDirectory()) {
				File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
						String.format("Project/Client/DravedorERP/layers/%s/%s/%s",
								"plg", solutionPluginDefinition.getSolutionName(),
								solutionPluginDefinition.getName()));

				// 复制前，先确认是否存在，存在即先删除
				if (targetFrontendDir.exists()) {
					// A failed delete is logged and the copy still goes ahead over whatever
					// remains.
					try {
						if (targetFrontendDir.isDirectory()) {
							FileUtils.deleteDirectory(targetFrontendDir);
						} else {
							Files.delete(targetFrontendDir.toPath());
						}
					} catch (IOException e) {
						logger.warn(String.format("删除方案插件【%s】前端资源目录错误", solutionPluginDefinition.getName()), e);
					}
				}
				// 复制前创建目录
				targetFrontendDir.mkdirs();
				try {
					FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
				} catch (IOException e) {
					// A failed copy is only logged; the instance is still returned and then stored
					// by initialize.
					logger.warn(String.format("部署方案插件【%s】前端资源错误", solutionPluginDefinition.getName()), e);
				}
			}
		}
		return solutionPlugin;
	}

	@Override
	public SolutionPlugin getSolutionPlugin(String solutionPluginName) {
		// Returns null when no instance exists for the name.
		return this.solutionPlugins.get(solutionPluginName);
	}

}
