/*
 * Finds plugin definitions by plugin name, lists all of them, or lists those that belong to one
 * solution.
 */
package dravedor.erp.framework.core.plugin;

import java.util.List;

/**
 * 方案插件定义管理
 */
public interface SolutionPluginDefinitionManager {

	/**
	 * 按插件名称获得插件定义，不存在时返回null
	 */
	SolutionPluginDefinition getSolutionPlugin(String solutionPluginName);

	boolean solutionPluginExists(String solutionPluginName);

	List<SolutionPluginDefinition> getSolutionPlugins();

	/**
	 * 获得某个方案的插件定义
	 */
	List<SolutionPluginDefinition> getSolutionPlugins(String solutionName);
}
