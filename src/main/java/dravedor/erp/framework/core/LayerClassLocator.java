/*
 * Contract for finding the class that takes effect at the highest layer defining it.
 */
package dravedor.erp.framework.core;

/**
 * 层类定位：获得某个类在最上层生效的类
 */
public interface LayerClassLocator {

	Class<?> getLayerClass(String className);

	Class<?> getLayerClass(LayerClassType layerClassType, String className) throws ClassNotFoundException;
}
