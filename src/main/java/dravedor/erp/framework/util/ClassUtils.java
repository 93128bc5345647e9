/*
 * Static helpers that find the framework's layered class loaders and scan the classpath for
 * classes. Each loader lookup fetches singleton managers from ObjectContainer. The solution,
 * plugin and extension getters first check the name with their own definition manager, then ask
 * the layer loader named "app", "plg" or "ext" for the loader registered under that name. The two
 * scanning methods share the same steps: build a classpath pattern, pick a class loader, read
 * class names from the matched .class files with Spring's metadata reader, load each class, then
 * filter the results. loadInterfaceSubClass filters them; loadBasePackageClass does not.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

/**
 * 类工具类
 */
public abstract class ClassUtils {

    /**
     * 软件包日志
     */
    private static Logger logger = Logger.getLogger(ClassUtils.class);

    /**
     * 取得当前分层类加载器
     *
     * @return 分层类加载器
     */
    public static LayerClassLoader getCurrentLayerClassLoader() {

        // The current layer's name is the key for the lookup, so the loader returned depends on
        // whichever layer LayerDefinationManager reports as current at call time.
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        String layerName = layerDefinationManager.getCurrentLayer().getLayerName();
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

        return classLoaderManager.getLayerClassLoader(layerName);
    }

    /**
     * 取得方案类加载器
     *
     * @param solutionName 方案名称
     * @return 方案 - 应用 - 类加载器
     */
    public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {

        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
            .getInstance(SolutionDefinitionManager.class);
        // The name is checked before any loader is touched, so an unknown solution fails with an
        // invalid-name ERPException instead of reaching the layer loader.
        if (!solutionDefinitionManager.solutionExists(solutionName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案名称：%s", solutionName));
        }


        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

        // Solutions are held under the "app" layer loader, and each solution has its own app
        // loader keyed by solution name. If the layer loader is missing, requireNonNull throws
        // NullPointerException with the given message.
        LayerClassLoader solutionLayerClassLoader = classLoaderManager.getLayerClassLoader("app");
        Objects.requireNonNull(solutionLayerClassLoader, "方案层类加载器不存在");

        return solutionLayerClassLoader.getAppClassLoader(solutionName);
    }

    /**
     * 取得方案插件类加载器
     *
     * @param solutionPluginName 方案插件名称
     * @return 方案 - 应用 - 类加载器
     */
    public static LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {

        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
            .getInstance(SolutionPluginDefinitionManager.class);
        // The steps match getSolutionClassLoader, but the name is checked against plugin
        // definitions and resolved under the "plg" layer loader.
        if (!solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案插件名称：%s", solutionPluginName));
        }

        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

        LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager
            .getLayerClassLoader("plg");
        Objects.requireNonNull(solutionPluginLayerClassLoader, "方案插件层类加载器不存在");

        return solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);
    }

    /**
     * 取得方案扩展类加载器
     *
     * @param solutionName 方案名称
     * @return 方案 - 扩展 - 类加载器
     */
    public static LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {

        SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
            .getInstance(SolutionExtensionDefinitionManager.class);
        // Existence is checked against extension definitions using the solution name, and the
        // loader comes from the "ext" layer loader. The error text is the same
        // invalid-solution-name message that getSolutionClassLoader uses.
        if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的方案名称：%s", solutionName));
        }

        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

        LayerClassLoader solutionExtensionLayerClassLoader = classLoaderManager
            .getLayerClassLoader("ext");
        Objects.requireNonNull(solutionExtensionLayerClassLoader, "方案扩展层类加载器不存在");

        return solutionExtensionLayerClassLoader.getAppClassLoader(solutionName);
    }

    /**
     * 根据类名使用当前分层类加载器加载对应的类
     *
     * @param className 类名
     * @return 加载的类
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {

        // Which classes are visible depends on the layer that is current at call time.
        // ClassNotFoundException from the layer loader reaches the caller unchanged.
        LayerClassLoader layerClassLoader = getCurrentLayerClassLoader();

        return layerClassLoader.loadClass(className);
    }


    /**
     * 根据接口类从根包位置开始加载实现类
     *
     * @param basePackage    根包位置
     * @param interfaceClass 接口类
     * @return 加载的实现类列表
     */
    @SuppressWarnings("unchecked")
    public static <T> List<Class<T>> loadInterfaceSubClass(String basePackage, Class<T> interfaceClass) {

        // basePackage 和 interFaceClass 均不得为空
        if (StringUtils.isBlank(basePackage)) {
            throw new ERPException("basePackage不允许为空");
        }
        if (interfaceClass == null) {
            throw new ERPException("interFaceClass不允许为空");
        }

        String packageSearchPath =
            ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                org.springframework.util.ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class";

        // 获取应用类加载器
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Fallback order is the thread context loader, then the current layer loader, then the
        // framework loader. The same loader is used both to find resources and to load the
        // classes, so the two always see the same classpath.
        if (classLoader == null) {
            classLoader = getCurrentLayerClassLoader();
        }
        if (classLoader == null) {
            classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
        }

        try {
            List<Class<T>> classList = new ArrayList<>();

            PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver =
                new PathMatchingResourcePatternResolver(classLoader);
            Resource[] resources = pathMatchingResourcePatternResolver.getResources(packageSearchPath);
            SimpleMetadataReaderFactory simpleMetadataReaderFactory =
                new SimpleMetadataReaderFactory(pathMatchingResourcePatternResolver);
            for (Resource resource : resources) {
                if (resource.isReadable()) {
                    // The class name is read from the class file's bytes without loading the
                    // class. An IOException here goes to the outer catch and ends the whole scan,
                    // not just this entry.
                    MetadataReader metadataReader = simpleMetadataReaderFactory.getMetadataReader(resource);
                    String className = metadataReader.getClassMetadata().getClassName();

                    Class<T> clazz = null;
                    try {
                        // Only Exceptions are caught; they are logged at debug level and the class
                        // is skipped. Errors such as NoClassDefFoundError are not caught and end
                        // the scan.
                        clazz = (Class<T>) classLoader.loadClass(className);
                    } catch (Exception e) {
                        logger.debug(String.format("加载【%s】异常", className), e);
                    }

                    // A class is kept only if it is concrete and assignable to interfaceClass, so
                    // interfaceClass itself is kept when it is a concrete class. Assignability
                    // compares Class identity, so a match loaded through a loader that defines its
                    // own copy of interfaceClass is not accepted.
                    if (clazz != null && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())
                        && interfaceClass.isAssignableFrom(clazz)) {

                        classList.add(clazz);
                    }
                }
            }

            return classList;
        } catch (IOException e) {
            // Any read failure is reported once for the whole scan, at WARN level, naming the
            // interface.
            throw new ERPException(ERPExceptionType.WARN,
                String.format("加载接口【%s】实现类异常", interfaceClass.getName()), e);
        }
    }


    /**
     * 从根包位置开始加载其下的所有类
     *
     * @param basePackage 根包位置
     * @return 加载的类列表
     */
    @SuppressWarnings("unchecked")
    public static <T> List<Class<T>> loadBasePackageClass(String basePackage) {

        if (StringUtils.isBlank(basePackage)) {
            throw new ERPException("basePackage不允许为空");
        }

        String packageSearchPath =
            ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                org.springframework.util.ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class";

        // 获取应用类加载器
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = getCurrentLayerClassLoader();
        }
        if (classLoader == null) {
            classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
        }

        try {
            List<Class<T>> classList = new ArrayList<>();

            PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver =
                new PathMatchingResourcePatternResolver(classLoader);
            Resource[] resources = pathMatchingResourcePatternResolver.getResources(packageSearchPath);
            SimpleMetadataReaderFactory simpleMetadataReaderFactory =
                new SimpleMetadataReaderFactory(pathMatchingResourcePatternResolver);
            for (Resource resource : resources) {
                if (resource.isReadable()) {
                    MetadataReader metadataReader = simpleMetadataReaderFactory.getMetadataReader(resource);
                    String className = metadataReader.getClassMetadata().getClassName();

                    Class<T> clazz = null;
                    try {
                        // The cast is unchecked, so nothing at runtime confirms that the class
                        // matches T.
                        clazz = (Class<T>) classLoader.loadClass(className);
                    } catch (Exception e) {
                        logger.debug(String.format("加载【%s】异常", className), e);
                    }

                    // Nothing is filtered here: interfaces, abstract classes, nested classes and
                    // anonymous classes from the matched files are all returned, provided they
                    // loaded.
                    if (clazz != null)
                        classList.add(clazz);
                }
            }

            return classList;
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.WARN, String.format("加载package【%s】类异常", basePackage), e);
        }
    }

    /**
     * 获取被代理类的实际类（简单名称含"$"时视为代理类，返回其父类）
     *
     * @param clazz 代理类
     * @return 实际类
     */
    public static Class<?> getProxyActualClass(Class<?> clazz) {

        if (clazz == null) {
            return null;
        }

        // Any simple name containing "$" counts as a proxy; for example, "Order$$Proxy" yields its
        // superclass. Nested classes pass through because getSimpleName drops the outer-class
        // prefix, and anonymous classes pass through because their simple name is empty. An
        // interface that matches gets a null superclass.
        if (clazz.getSimpleName().indexOf("$") != -1) {
            return clazz.getSuperclass();
        }

        return clazz;
    }
}
