/*
 * Records whether an extension was resolved from a source directory or from a package.
 */
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的部署方式：源码目录或app.ext包
 */
public enum SolutionExtensionDeploymentMode {
    Source, Package
}
