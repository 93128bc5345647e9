/*
 * Serves layer definitions from a list resolved lazily, once, from the layer root. Index 0 is the
 * top (current) layer and the last entry is the bottom (root) layer.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;

/**
 * 层定义管理，首次取用时由层解析器解析层根目录，层列表按从上至下排列
 */
public class LayerDefinationManagerImpl implements LayerDefinationManager {

	private List<LayerDefination> layers;

	@Override
	public LayerDefination getRootLayer() {
		List<LayerDefination> layers = getLayers();
		// An empty list gives null rather than an exception.
		return layers.isEmpty() ? null : layers.get(layers.size() - 1);
	}

	@Override
	public LayerDefination getCurrentLayer() {
		List<LayerDefination> layers = getLayers();
		return layers.isEmpty() ? null : layers.get(0);
	}

	@Override
	public LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : getLayers()) {
			if (layer.getLayerName().equals(layerName))
				return layer;
		}
		return null;
	}

	@Override
	public int getLayerLevel(String layerName) {
		List<LayerDefination> layers = getLayers();
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).getLayerName().equals(layerName))
				return layers.size() - i;
		}
		throw new ERPException(ERPExceptionType.WARN, String.format("层%s未定义", layerName));
	}

	/**
	 * Synchronized, so concurrent first callers resolve the layers only once; later calls return
	 * the cached list.
	 */
	private synchronized List<LayerDefination> getLayers() {
		if (this.layers == null) {
			this.layers = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());
		}
		return this.layers;
	}
}
