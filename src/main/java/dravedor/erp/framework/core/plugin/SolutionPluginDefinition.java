/*
 * Holds one plugin's parsed metadata: its identity, the solution it belongs to, its implementation
 * class, how it is deployed, where its model and binaries live, and the layers it depends on.
 * Resource paths and entity-file lookups are both derived from the model directory.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 方案插件定义，由ApplicationPlugin.xml解析得到
 */
public class SolutionPluginDefinition {
	private String id;
	/**
	 * Must be non-null, because SolutionPluginDefinitionManagerImpl.getSolutionPlugin calls equals
	 * on it.
	 */
	private String name;
	private String label;
	private String version;
	/**
	 * Must be set, because the manager's per-solution filter calls equals on this value.
	 */
	private String solutionName;
	private String solutionVersion;
	private String solutionPluginClass;
	private SolutionPluginDeploymentMode deploymentMode;
	private String solutionPluginDir;
	private String modelDir;
	private String binaryDir;
	/**
	 * Starts empty and grows only through addLayerDependency, in call order and with duplicates
	 * kept.
	 */
	private List<SolutionPluginLayerDependency> layerDependencies = new ArrayList<SolutionPluginLayerDependency>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	/**
	 * 方案插件实现类（继承SolutionPlugin）的全名
	 */
	public String getSolutionPluginClass() {
		return solutionPluginClass;
	}

	public void setSolutionPluginClass(String solutionPluginClass) {
		this.solutionPluginClass = solutionPluginClass;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionPluginDir() {
		return solutionPluginDir;
	}

	public void setSolutionPluginDir(String solutionPluginDir) {
		this.solutionPluginDir = solutionPluginDir;
	}

	public void setModelDir(String modelDir) {
		this.modelDir = modelDir;
	}

	public String getPluginResourceDir() {
		// This is plain concatenation: a modelDir of "/m" gives "/m/resource".
		return modelDir + "/resource";
	}

	public String getPluginBinaryDir() {
		return binaryDir;
	}

	public void setBinaryDir(String binaryDir) {
		this.binaryDir = binaryDir;
	}

	public void addLayerDependency(SolutionPluginLayerDependency layerDependency) {
		layerDependencies.add(layerDependency);
	}

	/**
	 * 获得某类实体的文件，实体名称 -> 文件
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// Uses the same model-directory lookup as solutions and extensions, scoped to this plugin.
		return LayerDefination.findEntityFiles(modelDir, entityType);
	}
}
