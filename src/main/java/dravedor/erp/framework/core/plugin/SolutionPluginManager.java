/*
 * Drives plugin instances by plugin name through registration, initialization and destruction.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件实例管理
 */
public interface SolutionPluginManager {

	void registerObjects(String solutionPluginName);

	void initialize(String solutionPluginName);

	void destroy();

	void destroy(String pluginName);

	SolutionPlugin getSolutionPlugin(String solutionPluginName);
}
