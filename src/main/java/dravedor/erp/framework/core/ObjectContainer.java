/*
 * Static registry of service instances keyed by type, holding either one global instance or one
 * instance per data area name. A lookup returns null when nothing is registered; nothing is
 * created on demand.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象容器：按类型注册全局实例，或按类型和数据中心注册每个数据中心的实例
 *
 */
public final class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	private static final Map<Class<?>, Map<String, Object>> dataAreaInstances = new ConcurrentHashMap<Class<?>, Map<String, Object>>();

	private ObjectContainer() {
	}

	/**
	 * 注册全局实例，已有的实例被覆盖
	 */
	public static <T> void registerInstance(Class<T> type, T instance) {
		instances.put(type, instance);
	}

	/**
	 * 注册某个数据中心的实例，已有的实例被覆盖
	 */
	public static void registerInstance(Class<?> type, String dataArea, Object instance) {
		Map<String, Object> map = dataAreaInstances.get(type);
		if (map == null) {
			// putIfAbsent followed by a re-read means that if two threads register the first
			// instance for a type at once, both write into the same inner map.
			dataAreaInstances.putIfAbsent(type, new ConcurrentHashMap<String, Object>());
			map = dataAreaInstances.get(type);
		}
		map.put(dataArea, instance);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		return (T) instances.get(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type, String dataArea) {
		Map<String, Object> map = dataAreaInstances.get(type);
		// A null data area returns null without a map lookup; ConcurrentHashMap would reject a
		// null key with an exception.
		return map == null || dataArea == null ? null : (T) map.get(dataArea);
	}

	/**
	 * Removes only the per-data-area entry; the global map is untouched.
	 */
	public static void removeInstance(Class<?> type, String dataArea) {
		Map<String, Object> map = dataAreaInstances.get(type);
		if (map != null && dataArea != null) {
			map.remove(dataArea);
		}
	}
}
