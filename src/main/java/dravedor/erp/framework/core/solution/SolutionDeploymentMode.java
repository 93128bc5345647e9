/*
 * Marks whether a solution was resolved from a source directory or from an app package.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案的部署方式：源码目录或app包
 */
public enum SolutionDeploymentMode {
    Source, Package
}
