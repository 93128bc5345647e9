/*
 * Whether a layer is deployed as source or as a package.
 */
package dravedor.erp.framework.core;

/**
 * 层的部署方式：源码或包
 */
public enum LayerDeploymentMode {
	Source, Package
}
