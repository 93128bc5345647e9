/*
 * Maps solution and plugin names to plugin locations under the plg root. Most lookups take both
 * names because plugins are nested under their solution.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Collection;

/**
 * 方案插件定位，插件位于层根目录的plg/<方案>/<插件>下
 */
public interface SolutionPluginLocator {

	File getSolutionPluginsRoot();

	/**
	 * 某个方案的插件包及插件目录
	 */
	Collection<File> getSolutionPluginFiles(String solutionName);

	File getSolutionPluginModelDir(String solutionName, String pluginName);

	File getSolutionPluginBinaryDir(String solutionName, String pluginName);

	File getSolutionPluginGOTDir(String solutionName, String pluginName);

	File getSolutionPluginResourceDir(String solutionName, String solutionPluginName);

	File getSolutionPluginSourceRootDir(String solutionName, String pluginName);

	File getSolutionPluginSourceDir(String solutionName, String solutionPluginName);

	File getSolutionPluginClientSourceRootDir(String solutionName, String pluginName);

	File getSolutionPluginClientSourceDir(String solutionName, String pluginName);

	File getSolutionPluginLibDir(String solutionName, String solutionPluginName);

	File getSolutionPluginClassesDir(String solutionName, String solutionPluginName);
}
