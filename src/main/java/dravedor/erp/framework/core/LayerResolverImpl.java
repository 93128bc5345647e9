/*
 * Builds the layer definitions from the defined layer names, top layer first. Each layer gets the
 * names of its lower and upper neighbours, and its directories are validated.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 按层定义器定义的层列表解析层目录，每层经层校验器校验
 */
public class LayerResolverImpl implements LayerResolver {

	private static Logger log = Logger.getLogger(LayerResolverImpl.class);

	/**
	 * Neighbour name used at both ends of the stack; no layer has this name, so a lookup by it
	 * returns null and walks stop.
	 */
	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	@Override
	public List<LayerDefination> resolveLayers(String layersDir) {
		List<String> layerNames = ObjectContainer.getInstance(LayerDefiner.class).defineLayers();
		List<LayerDefination> layers = new ArrayList<LayerDefination>();
		// Iterates from the last defined name so that the list comes out top layer first: with sys
		// to ext, ext is added first and sys last.
		for (int i = layerNames.size() - 1; i >= 0; i--) {
			File layerDir = new File(layersDir, layerNames.get(i));
			LayerDefination layer = new LayerDefination();
			layer.setLayerName(layerNames.get(i));
			layer.setLowerLayer(i > 0 ? layerNames.get(i - 1) : NO_MORE_LAYER);
			layer.setUpperLayer(i < layerNames.size() - 1 ? layerNames.get(i + 1) : NO_MORE_LAYER);
			layer.setLayerDir(layerDir.getAbsolutePath());
			layer.setLayerModelDir(new File(layerDir, "model").getAbsolutePath());
			// 层目录带有前端目录frontend时为包部署，否则前端在客户端项目中（源码部署）
			layer.setDeploymentMode(new File(layerDir, "frontend").isDirectory() ? LayerDeploymentMode.Package
					: LayerDeploymentMode.Source);
			// The first layer with a bad directory layout fails the whole resolution.
			ObjectContainer.getInstance(LayerValidator.class).validateLayer(layer);
			// The logged level i+1 counts from the bottom, matching getLayerLevel.
			log.info(String.format("解析到%s层（第%s级，%s部署）：%s", layer.getLayerName(), i + 1, layer.getDeploymentMode(),
					layer.getLayerDir()));
			layers.add(layer);
		}
		return layers;
	}
}
