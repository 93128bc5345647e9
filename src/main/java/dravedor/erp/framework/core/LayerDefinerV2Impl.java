/*
 * Names the six layers from bottom to top: sys, dvd, ent, app, plg, ext.
 */
package dravedor.erp.framework.core;

import java.util.Arrays;
import java.util.List;

/**
 * 六层定义：框架自身的sys、dvd、ent层，其上为应用app、插件plg及扩展ext层
 */
public class LayerDefinerV2Impl implements LayerDefiner {

	@Override
	public List<String> defineLayers() {
		return Arrays.asList("sys", "dvd", "ent", "app", "plg", "ext");
	}
}
