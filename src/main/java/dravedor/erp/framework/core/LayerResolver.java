package dravedor.erp.framework.core;

import java.util.List;

/**
 * 层解析
 */
public interface LayerResolver {

	/**
	 * 解析层目录中的各层，按从上至下排列
	 */
	List<LayerDefination> resolveLayers(String layersDir);
}
