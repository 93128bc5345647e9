/*
 * Parses plugin packages and directories into definitions. The three predicates let callers check
 * a root or a file before resolving, and both resolve methods can throw IOException.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案插件解析
 */
public interface SolutionPluginResolver {

	/**
	 * 解析方案插件根目录下各方案的插件，按名称排序
	 */
	List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException;

	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException;

	boolean haveSolutionPlugins(File solutionPluginsRootDir);

	boolean isSolutionPluginDir(File file);

	boolean isSolutionPluginFile(File file);
}
