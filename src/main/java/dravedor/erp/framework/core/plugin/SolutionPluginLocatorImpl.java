/*
 * Maps solution and plugin names to folders, rooted at "plg" under the layers root from
 * LayerLocator, or under the Dravedor folder from DravedorEnvironment for source folders. Only
 * getSolutionPluginFiles reads the disk; every other method just joins paths, so the File it
 * returns may not exist.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SolutionPluginLocatorImpl implements SolutionPluginLocator {

	@Override
	public File getSolutionPluginsRoot() {
		// 方案插件目录以“plg”命名
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "plg");
	}

	@Override
	public Collection<File> getSolutionPluginFiles(String solutionName) {
		File solutionPluginRootDir = new File(getSolutionPluginsRoot(), solutionName);
		if (!solutionPluginRootDir.exists() || !solutionPluginRootDir.isDirectory()) {
			// When the solution folder is missing, returns the shared raw Collections.EMPTY_LIST,
			// which cannot be added to.
			return Collections.EMPTY_LIST;
		}
		List<File> solutionPluginFiles = new ArrayList<File>();
		// Entries are kept only if SolutionPluginResolver accepts them: files through
		// isSolutionPluginFile and folders through isSolutionPluginDir. Anything else is skipped,
		// and a null from listFiles gives an empty list.
		File[] files = solutionPluginRootDir.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isFile()) {
					// 文件形式部署
					if (ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginFile(file)) {
						solutionPluginFiles.add(file);
					}
				} else if (file.isDirectory()) {
					// 目录形式部署
					if (ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginDir(file)) {
						solutionPluginFiles.add(file);
					}
				}
			}
		}
		return solutionPluginFiles;
	}

	/**
	 * For solution "s1" and plugin "p1" this gives <layers>/plg/s1/p1/model; the binary, got,
	 * resource, lib and classes folders follow the same pattern.
	 */
	@Override
	public File getSolutionPluginModelDir(String solutionName, String pluginName) {
		// <layers>/plg/<方案>/<插件>/model
		return new File(getSolutionPluginsRoot(),
				String.format("%s/%s/%s", solutionName, pluginName, "model"));
	}

	@Override
	public File getSolutionPluginBinaryDir(String solutionName, String pluginName) {
		// <layers>/plg/<方案>/<插件>/binary
		return new File(getSolutionPluginsRoot(),
				String.format("%s/%s/%s", solutionName, pluginName, "binary"));
	}

	/**
	 * File(parent, "/got") resolves the leading slash against the parent, giving .../model/got
	 * rather than a root path.
	 */
	@Override
	public File getSolutionPluginGOTDir(String solutionName, String pluginName) {
		// <layers>/plg/<方案>/<插件>/model/got
		return new File(getSolutionPluginModelDir(solutionName, pluginName), "/got");
	}

	@Override
	public File getSolutionPluginResourceDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginModelDir(solutionName, solutionPluginName), "/resource");
	}

	/**
	 * solutionName is not used here; for plugin "p1" the result is
	 * <dravedor>/Project/Server/LayerProject/plg_p1.
	 */
	@Override
	public File getSolutionPluginSourceRootDir(String solutionName, String pluginName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("/Project/Server/LayerProject/plg_%s", pluginName));
	}

	/**
	 * Dots in the plugin name become path separators, so "a.b" yields <sourceRoot>/a/b/layers/plg
	 * under plg_a.b.
	 */
	@Override
	public File getSolutionPluginSourceDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginSourceRootDir(solutionName, solutionPluginName),
				String.format("%s/layers/%s", solutionPluginName.replace(".", File.separator), "plg"));
	}

	@Override
	public File getSolutionPluginClientSourceRootDir(String solutionName, String pluginName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("/Project/Client/LayerProject/src/plg_%s", pluginName));
	}

	/**
	 * Uses the same dot-to-separator rule as the server source folder, but under the client source
	 * root.
	 */
	@Override
	public File getSolutionPluginClientSourceDir(String solutionName, String pluginName) {
		return new File(getSolutionPluginClientSourceRootDir(solutionName, pluginName),
				String.format("/%s/layers/%s", pluginName.replace(".", File.separator), "plg"));
	}

	@Override
	public File getSolutionPluginLibDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginBinaryDir(solutionName, solutionPluginName), "/lib");
	}

	@Override
	public File getSolutionPluginClassesDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginBinaryDir(solutionName, solutionPluginName), "/classes");
	}
}
