package dravedor.erp.framework.core;

/**
 * 层定义管理
 */
public interface LayerDefinationManager {

	/**
	 * 最底层的层定义
	 */
	LayerDefination getRootLayer();

	/**
	 * 最上层（当前生效）的层定义
	 */
	LayerDefination getCurrentLayer();

	/**
	 * 按层名获得层定义，不存在时返回null
	 */
	LayerDefination getLayer(String layerName);

	/**
	 * 层的级别，最底层为1，向上递增
	 */
	int getLayerLevel(String layerName);
}
