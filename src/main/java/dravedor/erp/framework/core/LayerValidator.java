package dravedor.erp.framework.core;

/**
 * 层校验
 */
public interface LayerValidator {

	/**
	 * 校验层的目录结构，不合法时抛出ERPException
	 */
	void validateLayer(LayerDefination layerDefination);
}
