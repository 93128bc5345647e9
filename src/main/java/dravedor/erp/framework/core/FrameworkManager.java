/*
 * Starts and stops the framework in three calls that must run in order. registerObjects fills
 * ObjectContainer with one implementation per service interface. init then drives those services
 * through binary loading, object registration, layer aggregation, model loading, data area
 * start-up and initialization. destroy tears them down again. Nearly every step looks its
 * collaborators up in the container, so registerObjects has to finish before init. The only state
 * kept here is the extension file monitor; the started flag lives in ServerStat.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.cache.GlobalCacheManager;
import dravedor.erp.framework.cache.GlobalCacheManagerMemoryImpl;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.configuration.ConfigurationWriterImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionFileAlterationMonitor;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoaderImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.plugin.SolutionPluginManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocatorImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionEntityCombinerImpl;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLibraryLoaderImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaFactoryImpl;
import dravedor.erp.framework.data.DataAreaListenerForBasicConfigImpl;
import dravedor.erp.framework.data.DataAreaListenerForManagedTypesImpl;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaListenerManagerImpl;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DataAreaMgtStatus;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.exception.ERPDefaultExceptionHandlerImpl;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionHandlerChain;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserDetailDAOImpl;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.services.DataAreaService;
import dravedor.erp.framework.services.DataAreaServiceImpl;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskFactoryImpl;
import dravedor.erp.framework.web.ServiceController;
import dravedor.erp.framework.web.ServiceControllerImpl;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerImpl;
import dravedor.erp.gotmodel.core.AlterLogLevelLogExceptionHandler;
import dravedor.erp.gotmodel.core.DataAreaListenerForDAOImpl;
import dravedor.erp.gotmodel.form.DravedorFormProxyManager;
import dravedor.erp.gotmodel.form.DravedorFormProxyManagerImpl;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManagerImpl;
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
import dravedor.erp.gotmodel.table.DravedorRecordCacheManager;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecIdManagerForTmpImpl;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * 框架初始化
 *
 */

public class FrameworkManager {

	private static Logger log = Logger.getLogger(FrameworkManager.class);

	/**
	 * Created and started near the end of init, then stopped and cleared by destroy. It stays null
	 * if init never reached that point.
	 */
	private static SolutionExtensionFileAlterationMonitor solutionExtensionMonitor;

	/**
	 * 将各种对象注册到容器
	 *
	 */
	public static void registerObjects() {
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriterImpl());

		// The environment is registered before anything reads configuration, because the layer
		// repository choice just below already asks it for the layer section.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl());

		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(GlobalCacheManager.class, new GlobalCacheManagerMemoryImpl());

		ObjectContainer.registerInstance(DravedorBinaryLoader.class, new LayeredDravedorLibraryLoader());

		// 层仓库实现：FileSystem、MinIO或配置的类名，缺省为文件系统
		ConfigurationSection layerConfiguration = ObjectContainer.getInstance(DravedorEnvironment.class)
				.getConfiguration().getSection("layer-configuration");
		// A missing layer section or a blank property selects the filesystem repository.
		if (layerConfiguration != null && StringUtils.isNotBlank(
				layerConfiguration.getProperty("dravedor.framework.layer.respository.class"))) {
			String respositoryClass = layerConfiguration.getProperty("dravedor.framework.layer.respository.class");
			LayerRespository layerRespository = null;
			// Two literal names select built-in repositories; any other value is treated as a
			// fully qualified class name.
			if ("FileSystem".equals(respositoryClass)) {
				layerRespository = new LayerRepositoryFilesystemImpl();
			} else if ("MinIO".equals(respositoryClass)) {
				layerRespository = new LayerRespositoryMinIOImpl();
			} else {
				try {
					// The class is loaded through this class's own loader and must implement
					// LayerRespository. A failed type check throws IllegalArgumentException
					// directly, while load and instantiation failures are caught and rethrown as
					// IllegalArgumentException with the original exception as cause.
					Class<?> clazz = FrameworkManager.class.getClassLoader().loadClass(respositoryClass);
					if (!LayerRespository.class.isAssignableFrom(clazz)) {
						throw new IllegalArgumentException(String.format("Config.xml配置项%s值%s错误，必须实现%s接口",
								"dravedor.framework.layer.respository.class", respositoryClass,
								LayerRespository.class.getName()));
					}
					// Class.newInstance needs an accessible no-argument constructor; otherwise
					// InstantiationException or IllegalAccessException reaches the catch below.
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
			// Whichever branch ran, exactly one repository ends up registered under
			// LayerRespository.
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

		// Solutions, plugins and extensions each get a resolver, locator, definition manager,
		// library loader and manager. init later walks the definition managers' lists and hands
		// each name to the matching manager.
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());

		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombinerImpl());
		ObjectContainer.registerInstance(SolutionLibraryLoader.class, new SolutionLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionManager.class, new SolutionManagerImpl());

		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolverImpl());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocatorImpl());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class,
				new SolutionPluginDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionPluginLibraryLoader.class, new SolutionPluginLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionPluginManager.class, new SolutionPluginManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolverImpl());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocatorImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class,
				new SolutionExtensionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionLibraryLoader.class, new SolutionExtensionLibraryLoaderImpl());
		ObjectContainer.registerInstance(SolutionExtensionManager.class, new SolutionExtensionManagerImpl());
		// LayerAggregator is what init calls to merge the layers into the aggregation folder under
		// the temporary directory.
		ObjectContainer.registerInstance(LayerAggregator.class, new LayerAggregatorImpl());
		ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocatorImpl());

		// The data area manager is what init walks to enable data areas and what destroy walks to
		// close their session factories.
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DataAreaFactory.class, new DataAreaFactoryImpl());
		ObjectContainer.registerInstance(DataAreaService.class, new DataAreaServiceImpl());

		// 数据中心监听管理器
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManagerImpl());

		// The listener manager is read back from the container, so it must be registered on the
		// line before. The three listeners are added in this order before any data area is
		// enabled.
		ObjectContainer.getInstance(DataAreaListenerManager.class)
				.addListener(new DataAreaListenerForManagedTypesImpl());

		ObjectContainer.getInstance(DataAreaListenerManager.class)
				.addListener(new DataAreaListenerForBasicConfigImpl());

		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(new DataAreaListenerForDAOImpl());
		// The session factory service is registered here, but per-data-area session factories only
		// come into being when init enables data areas.
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());

		// Task Manager
		ObjectContainer.registerInstance(TaskFactory.class, new TaskFactoryImpl());

		// 服务端点及GOT模型
		ObjectContainer.registerInstance(ServiceController.class, new ServiceControllerImpl());
		// GOTManager is only initialized by init after the layers have been aggregated, so
		// registering it here loads no model yet.
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerImpl());
		ObjectContainer.registerInstance(GOTJSONTranslator.class, new GOTJSONTranslatorImpl());
		ObjectContainer.registerInstance(MenuRegistry.class, new MenuRegistryImpl());
		ObjectContainer.registerInstance(DravedorFormProxyManager.class, new DravedorFormProxyManagerImpl());
		ObjectContainer.registerInstance(RecIdManagerForTmp.class, new RecIdManagerForTmpImpl());
		ObjectContainer.registerInstance(TemporaryDataManager.class, new TemporaryDataManagerImpl());
		ObjectContainer.registerInstance(GOTService.class, new GOTServiceImpl());
		ObjectContainer.registerInstance(UniversalViewService.class, new UniversalViewServiceImpl());
		// 登录服务、用户信息读取，每个账套一个用户会话管理器
		ObjectContainer.registerInstance(UserSessionService.class, new UserSessionServiceImpl());
		ObjectContainer.registerInstance(UserDetailDAO.class, new UserDetailDAOImpl());
		// UserSessionManager is not registered as one shared instance. Instead it goes into the
		// managed-type map as interface to implementation class, which the existing comment ties
		// to one manager per account set. WebSocketManager is both its own key and its
		// implementation.
		DataAreaObjectContainer.getManagedTypes().put(UserSessionManager.class, UserSessionManagerImpl.class);
		// 每个账套一个WebSocket连接管理器（消息推送）
		DataAreaObjectContainer.getManagedTypes().put(WebSocketManager.class, WebSocketManager.class);

		// 服务调用异常处理策略（Web接口异常）：按异常级别记录日志，再转换为ERPException（含Hibernate异常）
		ExceptionHandlerChain serviceExceptionChain = new ExceptionHandlerChain();
		// Handlers run in the order added: the log-level handler first, then the default handler.
		serviceExceptionChain.addHandler(new AlterLogLevelLogExceptionHandler());
		serviceExceptionChain.addHandler(new ERPDefaultExceptionHandlerImpl());
		// The chain becomes reachable only through the SERVICE_EXCEPTION_POLICY key.
		ExceptionPolicy.registerPolicy(ExceptionConstants.SERVICE_EXCEPTION_POLICY, serviceExceptionChain);

		// Framework extensions are loaded after every built-in registration above has been made.
		ObjectContainerExtensionLoader.loadFrameworkExtensions();
	}

	/**
	 * 初始化
	 *
	 */
	public static void init() {
		// Getting the version can throw ERPException when the version resource is missing or
		// incomplete, which stops start-up before any binaries are loaded.
		FrameworkVersion version = FrameworkVersion.getInstance();
		log.info(String.format("%s %s 开始启动", version.getProduct(), version.getVersion()));
		// 定义并校验各层，构造各层的类加载器，加载方案、插件及扩展的类库
		ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinaries();
		// 方案、插件及扩展注册托管对象
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions())
			ObjectContainer.getInstance(SolutionManager.class).registerObjects(solution.getSolutionName());
		// Plugin definitions are passed by getName, whereas solutions and extensions are passed by
		// getSolutionName.
		for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins())
			ObjectContainer.getInstance(SolutionPluginManager.class).registerObjects(plugin.getName());
		// All three registration passes finish before layers are aggregated, the GOT model is
		// loaded and any data area is enabled.
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions())
			ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects(extension.getSolutionName());
		// 将各层（含合并的方案实体）聚合到<Temp>/aggregation，GOT模型从其got目录读取
		ObjectContainer.getInstance(LayerAggregator.class).aggregateLayers(new File(FrameworkEnvironment.getTmpDir(), "aggregation").getPath());
		// 加载聚合后的GOT模型
		ObjectContainer.getInstance(GOTManager.class).initialize();
		// 加载并启用账套（在GOT模型加载之后）：每个启用的账套创建其Hibernate会话工厂、DAO及托管对象
		DravedorRecordCacheManager.init();
		// Only data areas whose status is Enabled are switched on, and the record cache is
		// initialized before this loop.
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			if (dataArea.getMgtStatus() == DataAreaMgtStatus.Enabled) {
				ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea.getName());
				// The creation event for a data area is published only after enableDataArea
				// returns for it; disabled data areas get neither call.
				ApplicationEventHelper.publishApplicationEvent(new DataAreaCreatedEvent(dataArea.getName()));
			}
		}
		// 方案、插件及扩展初始化，并监控方案扩展包的变化
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions())
			ObjectContainer.getInstance(SolutionManager.class).initialize(solution.getSolutionName());
		// Initialization follows the same solution, plugin, extension order as registration, but
		// runs only once data areas are enabled.
		for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins())
			ObjectContainer.getInstance(SolutionPluginManager.class).initialize(plugin.getName());
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions())
			ObjectContainer.getInstance(SolutionExtensionManager.class).initialize(extension.getSolutionName());
		// The monitor is started only after every extension has been initialized.
		solutionExtensionMonitor = new SolutionExtensionFileAlterationMonitor();
		solutionExtensionMonitor.start();
		// 资源文件管理器（须在启动完成前注册）
		ResourceManager.registerObjects();
		// The started flag is set only after every step above succeeded, so an exception anywhere
		// earlier leaves it false.
		ServerStat.getStat().setStarted(true);
		log.info(String.format("%s 启动完成，启动编号：%s", version.getProduct(), ServerStat.getStat().getServerStatId()));
	}

	/**
	 * 销毁
	 *
	 */
	public static void destroy() {
		// The flag is cleared before any teardown begins.
		ServerStat.getStat().setStarted(false);
		// 停止方案扩展包监控，销毁方案扩展、插件及方案
		if (solutionExtensionMonitor != null) {
			solutionExtensionMonitor.stop();
			solutionExtensionMonitor = null;
		}
		// Managers are destroyed extensions first, then plugins, then solutions, the reverse of
		// the order init used.
		ObjectContainer.getInstance(SolutionExtensionManager.class).destroy();
		ObjectContainer.getInstance(SolutionPluginManager.class).destroy();
		ObjectContainer.getInstance(SolutionManager.class).destroy();
		// 关闭各账套的Hibernate会话工厂
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			// Session factories are looked up by data area name, and a data area with none in the
			// container is skipped.
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			if (sessionFactory != null)
				sessionFactory.getSessionFactory().close();
		}
		log.info("框架已停止");
	}

}
