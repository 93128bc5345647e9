/*
 * Maps a class name to the copy defined in the highest layer that has it. A name containing
 * .layers. is split into a namespace and the part after the layer segment. The layer segment is
 * then replaced by each layer name in turn, from the current layer downward, until a class loads.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;

/**
 * 层类定位：应用类名为“&lt;命名空间&gt;.layers.&lt;层&gt;.classes|tables.&lt;名称&gt;”，从最上层向下查找，最先找到的生效
 */
public class LayerClassLocatorImpl implements LayerClassLocator {

	@Override
	public Class<?> getLayerClass(String className) {
		try {
			// For a.b.layers.sys.tables.SysUser the namespace is a.b, and tables.SysUser is passed
			// on once the layer segment sys is dropped.
			int index = className.indexOf(".layers.");
			if (index == -1) {
				// A name without a layer segment is loaded as given.
				return ClassUtils.loadClass(className);
			}
			String layerClassName = className.substring(index + ".layers.".length());
			return findLayerClass(className.substring(0, index), layerClassName.substring(layerClassName.indexOf(".") + 1));
		} catch (ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("类%s不存在", className), e);
		}
	}

	@Override
	public Class<?> getLayerClass(LayerClassType layerClassType, String className) throws ClassNotFoundException {
		// Here className carries no layer segment. For a.b.SysUser with Table, the namespace is
		// a.b and the search is for tables.SysUser.
		int index = className.lastIndexOf(".");
		return findLayerClass(className.substring(0, index),
				(layerClassType == LayerClassType.Table ? "tables." : "classes.") + className.substring(index + 1));
	}

	// 从最上层向下依次查找“<命名空间>.layers.<层>.<类>”
	private Class<?> findLayerClass(String namespace, String simpleClassName) throws ClassNotFoundException {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		while (layer != null) {
			try {
				return ClassUtils.loadClass(String.format("%s.layers.%s.%s", namespace, layer.getLayerName(), simpleClassName));
			} catch (ClassNotFoundException e) {
				// The bottom layer's lower name matches no defined layer, so getLayer returns null
				// and the loop ends.
				layer = layerDefinationManager.getLayer(layer.getLowerLayer());
			}
		}
		throw new ClassNotFoundException(String.format("%s.layers.*.%s", namespace, simpleClassName));
	}
}
