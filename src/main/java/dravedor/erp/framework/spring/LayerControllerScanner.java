/*
 * Runs as a Spring bean-definition registry post-processor that registers web controllers from
 * loaded solutions, plugins and extensions. It switches the bean factory to the current layer's
 * class loader and gathers a deduplicated list of namespaces. It then scans the web packages of
 * every layer under each namespace with that same loader. The solution, plugin and extension
 * managers in the object container must be filled before the Spring context refreshes.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.logging.Logger;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 把已加载的方案、插件及扩展web层（&lt;命名空间&gt;.layers.&lt;层&gt;.web）的控制器注册到Spring MVC上下文。
 * 类由最上层的层类加载器查找和加载（可见各层应用的类），上下文在框架启动（加载方案）之后刷新
 *
 */
public class LayerControllerScanner implements BeanDefinitionRegistryPostProcessor {

	private static Logger logger = Logger.getLogger(LayerControllerScanner.class);

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
		// Classes are loaded through the current layer's loader, so bean definitions resolve
		// against classes that layer can see. The registry is cast, so it must also be a
		// ConfigurableBeanFactory.
		ClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader(ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
		((ConfigurableBeanFactory) registry).setBeanClassLoader(classLoader);

		// 命名空间：方案名、插件名及其所属方案名、扩展的方案名
		Set<String> namespaces = new LinkedHashSet<String>();
		// The LinkedHashSet keeps insertion order and drops repeats, so a solution named by
		// several plugins or extensions is scanned only once.
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions())
			namespaces.add(solution.getSolutionName());
		for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()) {
			namespaces.add(plugin.getSolutionName());
			namespaces.add(plugin.getName());
		}
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions())
			namespaces.add(extension.getSolutionName());

		ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry);
		scanner.setResourceLoader(new PathMatchingResourcePatternResolver(classLoader));
		for (String namespace : namespaces) {
			logger.info(String.format("查找web层控制器：%s.layers.*.web", namespace));
			// The wildcard segment matches any layer. For example, namespace sales scans
			// sales.layers.<layer>.web and its subpackages for annotated components.
			scanner.scan(namespace + ".layers.*.web");
		}
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
	}
}
