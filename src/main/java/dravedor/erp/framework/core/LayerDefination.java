/*
 * Describes one layer: its name, the names of its neighbour layers, its directories and its
 * deployment mode, all filled in by the layer resolver. getEntityFiles lists the entity XML files
 * of one entity type under the got folder of the model directory.
 */
package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 层定义：层名、上下层、目录、部署方式及各类实体文件
 */
public class LayerDefination {
	private String layerName;
	private String lowerLayer;
	private String upperLayer;
	private String layerDir;
	private String layerModelDir;
	private LayerDeploymentMode deploymentMode;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	/**
	 * 直接下层的名称
	 */
	public String getLowerLayer() {
		return lowerLayer;
	}

	public void setLowerLayer(String lowerLayer) {
		this.lowerLayer = lowerLayer;
	}

	/**
	 * 直接上层的名称，最上层为Dravedor_ERP_No_More_Layer
	 */
	public String getUpperLayer() {
		return upperLayer;
	}

	public void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	public String getLayerDir() {
		return layerDir;
	}

	public void setLayerDir(String layerDir) {
		this.layerDir = layerDir;
	}

	/**
	 * 层模型目录，其下有got和resource目录
	 */
	public String getLayerModelDir() {
		return layerModelDir;
	}

	public void setLayerModelDir(String layerModelDir) {
		this.layerModelDir = layerModelDir;
	}

	public String getLayerResourceDir() {
		// Derived rather than stored: a model dir of /L/sys/model gives /L/sys/model/resource.
		return layerModelDir + "/resource";
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * 获得某类实体的文件，实体名称 -> 文件
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		return findEntityFiles(layerModelDir, entityType);
	}

	/**
	 * 列出模型目录下got/&lt;实体类型目录&gt;中的实体文件，实体名称（文件名） -> 文件
	 */
	public static Map<String, File> findEntityFiles(String modelDir, EntityType entityType) {
		Map<String, File> entityFiles = new LinkedHashMap<String, File>();
		// Only names ending in .xml are kept. listFiles returns null when the folder is missing or
		// unreadable, and that case yields an empty map.
		File[] files = new File(modelDir, "got/" + entityType.getFolder()).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files != null) {
			// Sorting by path makes the map's insertion order, and so its iteration order, the
			// same across file systems.
			Arrays.sort(files);
			for (File file : files) {
				// Drops the four-character .xml suffix, so SysUser.xml becomes the key SysUser.
				entityFiles.put(file.getName().substring(0, file.getName().length() - 4), file);
			}
		}
		return entityFiles;
	}
}
