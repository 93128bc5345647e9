/*
 * Marks whether a plugin came from a source directory or from a plugin package.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的部署方式：源码目录或plugin包
 */
public enum SolutionPluginDeploymentMode {
	Source, Package
}
