/*
 * Keeps one string-keyed property map per thread. The map is created on first access in that
 * thread, and clear throws the whole map away.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程变量管理：每个线程一份属性表
 *
 */
public final class ThreadLocalManager {

	private static final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(HashMap::new);

	private ThreadLocalManager() {
	}

	public static Object getProperty(String key) {
		return properties.get().get(key);
	}

	public static void setProperty(String key, Object value) {
		properties.get().put(key, value);
	}

	public static void removeProperty(String key) {
		properties.get().remove(key);
	}

	/**
	 * 清空当前线程的全部属性（线程归还线程池前调用）
	 */
	public static void clear() {
		// This removes the ThreadLocal entry itself rather than emptying the map, so the next
		// access on this thread builds a fresh empty HashMap.
		properties.remove();
	}
}
