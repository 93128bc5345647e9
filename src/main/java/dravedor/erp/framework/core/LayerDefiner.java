package dravedor.erp.framework.core;

import java.util.List;

/**
 * 层定义器：定义系统的层列表
 */
public interface LayerDefiner {

	/**
	 * 层名列表，按从下至上排列
	 */
	List<String> defineLayers();
}
