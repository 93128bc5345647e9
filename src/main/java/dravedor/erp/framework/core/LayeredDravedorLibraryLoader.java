/*
 * Loads class libraries in two phases. First it builds one LayerClassLoader per layer, bottom to
 * top. Each loader is parented to the one below it, the bottom one to the framework loader, and
 * each is registered with the ClassLoaderManager. Then the solution, plugin and extension library
 * loaders load the jars of each definition. All layer loaders are registered before any jar
 * loading begins.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.logging.Logger;

/**
 * 按层加载类库：从下至上为每层构造层类加载器，其上级为下一层的层类加载器（最底层为框架类加载器），
 * 再由app、plg、ext层加载各方案、方案插件及方案扩展的类库
 */
public class LayeredDravedorLibraryLoader implements DravedorBinaryLoader {

	private static Logger log = Logger.getLogger(LayeredDravedorLibraryLoader.class);

	@Override
	public void loadBinaries() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		ClassLoader parent = classLoaderManager.getFrameworkClassLoader();
		LayerDefination layer = layerDefinationManager.getRootLayer();
		// With sys to ext the chain is framework, sys, dvd, ent, app, plg, ext. The top layer's
		// upper name is the end marker, so getLayer returns null and the loop stops.
		while (layer != null) {
			log.info(String.format("构造%s层的类加载器", layer.getLayerName()));
			LayerClassLoader layerClassLoader = new LayerClassLoader(layer.getLayerName(), parent);
			classLoaderManager.addLayerClassLoader(layerClassLoader);
			// Each new loader becomes the parent of the loader for the next higher layer.
			parent = layerClassLoader;
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}

		// Solutions load first, then plugins, then extensions; the library loader is fetched from
		// ObjectContainer for each item.
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solution.getSolutionName());
		}
		for (SolutionPluginDefinition solutionPlugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins()) {
			ObjectContainer.getInstance(SolutionPluginLibraryLoader.class).loadSolutionPluginJARs(solutionPlugin.getName());
		}
		for (SolutionExtensionDefinition solutionExtension : ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
			ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class)
					.loadSolutionExtensionJARs(solutionExtension.getSolutionName());
		}
	}
}
