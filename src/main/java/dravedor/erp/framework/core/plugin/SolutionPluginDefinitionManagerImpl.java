/*
 * Resolves the plugin root on the first getSolutionPlugins call and caches the result. Every other
 * lookup goes through that method and scans the cached list. A root that is not a directory yields
 * an empty list.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 方案插件定义管理，首次取用时解析方案插件根目录
 */
public class SolutionPluginDefinitionManagerImpl implements SolutionPluginDefinitionManager {
	/**
	 * Null until the first successful resolution. It is never reset here, so later changes on disk
	 * are not seen.
	 */
	private List<SolutionPluginDefinition> solutionPlugins;

	@Override
	public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		// If names repeat, the first match in resolver order is returned.
		for (SolutionPluginDefinition solutionPlugin : getSolutionPlugins()) {
			if (solutionPlugin.getName().equals(solutionPluginName)) {
				return solutionPlugin;
			}
		}
		return null;
	}

	@Override
	public boolean solutionPluginExists(String solutionPluginName) {
		return getSolutionPlugin(solutionPluginName) != null;
	}

	@Override
	public synchronized List<SolutionPluginDefinition> getSolutionPlugins() {
		// Because the method is synchronized, the null check and the assignment are atomic, so
		// concurrent first calls resolve only once.
		if (solutionPlugins == null) {
			List<SolutionPluginDefinition> resolvedSolutionPlugins = new ArrayList<SolutionPluginDefinition>();
			File solutionPluginsRoot = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot();
			if (solutionPluginsRoot.isDirectory()) {
				try {
					resolvedSolutionPlugins = ObjectContainer.getInstance(SolutionPluginResolver.class)
							.resolveSolutionPlugins(solutionPluginsRoot.getAbsolutePath());
				} catch (IOException e) {
					// On failure the field stays null, so the next call tries resolution again.
					throw new ERPException("解析方案插件时出现错误", e);
				}
			}
			solutionPlugins = resolvedSolutionPlugins;
		}
		return solutionPlugins;
	}

	@Override
	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> result = new ArrayList<SolutionPluginDefinition>();
		for (SolutionPluginDefinition solutionPlugin : getSolutionPlugins()) {
			// Keeps resolver order. An unknown solution yields an empty list, never null.
			if (solutionPlugin.getSolutionName().equals(solutionName)) {
				result.add(solutionPlugin);
			}
		}
		return result;
	}
}
