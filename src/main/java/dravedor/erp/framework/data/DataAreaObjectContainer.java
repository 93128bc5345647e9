/*
 * Holds the shared concurrent map from managed base type to implementation type, and fetches
 * instances for the current data area.
 */
package dravedor.erp.framework.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多账套托管对象容器：托管类型（基类型 -> 实现类型）在每个账套中各有一个实例
 * 
 */
public class DataAreaObjectContainer {
	private static Map<Class<?>, Class<?>> managedTypes = new ConcurrentHashMap<Class<?>, Class<?>>();

	/**
	 * 托管类型，基类型 -> 实现类型
	 */
	public static Map<Class<?>, Class<?>> getManagedTypes() {
		// Returns the live map, so callers change the shared registry directly.
		return managedTypes;
	}

	/**
	 * 当前账套中注册的对象，没有当前账套或对象时为null
	 */
	public static <T> T getCurrentDataAreaInstance(Class<T> type) {
		return DataAreaHelper.getInstance(type);
	}
}
