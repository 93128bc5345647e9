package dravedor.erp.framework.core;

import dravedor.erp.framework.cache.GlobalCacheManager;
import dravedor.erp.framework.cache.GlobalCacheManagerMemoryImpl;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.configuration.ConfigurationWriterImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocatorImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionEntityCombinerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaFactoryImpl;
import dravedor.erp.framework.data.DataAreaListenerForBasicConfigImpl;
import dravedor.erp.framework.data.DataAreaListenerForManagedTypesImpl;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaListenerManagerImpl;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.DataAreaServiceImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskFactoryImpl;
import dravedor.erp.framework.web.ServiceController;
import dravedor.erp.framework.web.ServiceControllerImpl;
import dravedor.erp.gotmodel.form.DravedorFormProxyManager;
import dravedor.erp.gotmodel.form.DravedorFormProxyManagerImpl;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslatorImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistryImpl;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.gotmodel.services.GOTServiceImpl;
import dravedor.erp.gotmodel.services.UniversalViewService;
import dravedor.erp.gotmodel.services.UniversalViewServiceImpl;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecIdManagerForTmpImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 框架初始化
 *
 */

public class FrameworkManager {

	private static Logger log = Logger.getLogger(FrameworkManager.class);

	/**
	 * 将各种对象注册到容器
	 *
	 */
	public static void registerObjects() {
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriterImpl());

		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl());

		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(GlobalCacheManager.class, new GlobalCacheManagerMemoryImpl());

		ObjectContainer.registerInstance(DravedorBinaryLoader.class, new LayeredDravedorLibraryLoader());

		// 层仓库实现：FileSystem、MinIO或配置的类名，缺省为文件系统
		ConfigurationSection layerConfiguration = ObjectContainer.getInstance(DravedorEnvironment.class)
				.getConfiguration().getSection("layer-configuration");
		if (layerConfiguration != null && StringUtils.isNotBlank(
				layerConfiguration.getProperty("dravedor.framework.layer.respository.class"))) {
			String respositoryClass = layerConfiguration.getProperty("dravedor.framework.layer.respository.class");
			LayerRespository layerRespository = null;
			if ("FileSystem".equals(respositoryClass)) {
				layerRespository = new LayerRepositoryFilesystemImpl();
			} else if ("MinIO".equals(respositoryClass)) {
				layerRespository = new LayerRespositoryMinIOImpl();
			} else {
				try {
					Class<?> clazz = FrameworkManager.class.getClassLoader().loadClass(respositoryClass);
					if (!LayerRespository.class.isAssignableFrom(clazz)) {
						throw new IllegalArgumentException(String.format("Config.xml配置项%s值%s错误，必须实现%s接口",
								"dravedor.framework.layer.respository.class", respositoryClass,
								LayerRespository.class.getName()));
					}
					layerRespository = (LayerRespository) clazz.newInstance();
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(
							String.format("Config.xml配置项%s值%s错误，对应ava类不存在",
									"dravedor.framework.layer.respository.class", respositoryClass),
							e);
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IllegalArgumentException(String.format("Config.xml配置项%s值%s错误，实例初始化错误",
							"dravedor.framework.layer.respository.class", respositoryClass), e);
				}
			}
			ObjectContainer.registerInstance(LayerRespository.class, layerRespository);
		} else {
			ObjectContainer.registerInstance(LayerRespository.class, new LayerRepositoryFilesystemImpl());
		}

		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefinerV2Impl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());

		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManagerImpl());

		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefinerV2Impl());
		ObjectContainer.registerInstance(LayerValidator.class, new LayerValidatorImpl());

		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());

		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombinerImpl());

		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolverImpl());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocatorImpl());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class,
				new SolutionPluginDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolverImpl());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocatorImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class,
				new SolutionExtensionDefinitionManagerImpl());

		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DataAreaFactory.class, new DataAreaFactoryImpl());
		ObjectContainer.registerInstance(DataAreaService.class, new DataAreaServiceImpl());

		// 数据中心监听管理器
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManagerImpl());

		ObjectContainer.getInstance(DataAreaListenerManager.class)
				.addListener(new DataAreaListenerForManagedTypesImpl());

		ObjectContainer.getInstance(DataAreaListenerManager.class)
				.addListener(new DataAreaListenerForBasicConfigImpl());

		// Task Manager
		ObjectContainer.registerInstance(TaskFactory.class, new TaskFactoryImpl());

		// 服务端点及GOT模型
		ObjectContainer.registerInstance(ServiceController.class, new ServiceControllerImpl());
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		ObjectContainer.registerInstance(GOTJSONTranslator.class, new GOTJSONTranslatorImpl());
		ObjectContainer.registerInstance(MenuRegistry.class, new MenuRegistryImpl());
		ObjectContainer.registerInstance(DravedorFormProxyManager.class, new DravedorFormProxyManagerImpl());
		ObjectContainer.registerInstance(RecIdManagerForTmp.class, new RecIdManagerForTmpImpl());
		ObjectContainer.registerInstance(GOTService.class, new GOTServiceImpl());
		ObjectContainer.registerInstance(UniversalViewService.class, new UniversalViewServiceImpl());

		ObjectContainerExtensionLoader.loadFrameworkExtensions();
	}

	/**
	 * 初始化
	 *
	 */
	public static void init() {
		FrameworkVersion version = FrameworkVersion.getInstance();
		log.info(String.format("%s %s 开始启动", version.getProduct(), version.getVersion()));
		ServerStat.getStat().setStarted(true);
		log.info(String.format("%s 启动完成，启动编号：%s", version.getProduct(), ServerStat.getStat().getServerStatId()));
	}

	/**
	 * 销毁
	 *
	 */
	public static void destroy() {
		ServerStat.getStat().setStarted(false);
		log.info("框架已停止");
	}

}
