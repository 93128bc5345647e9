/*
 * Records one layer a plugin needs, by name, version and namespace. It is attached to a definition
 * through addLayerDependency.
 */
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件依赖的层
 */
public class SolutionPluginLayerDependency {
	private String layerName;
	private String layerVersion;
	private String namespace;

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
