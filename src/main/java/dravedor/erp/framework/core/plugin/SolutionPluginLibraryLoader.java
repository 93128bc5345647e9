/*
 * Loads the JAR libraries for the plugin with the given name.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件类库加载
 */
public interface SolutionPluginLibraryLoader {

	void loadSolutionPluginJARs(String solutionPluginName);
}
