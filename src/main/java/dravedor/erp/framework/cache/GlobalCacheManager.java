/*
 * Contract for a process-wide cache keyed by object. Entries can be grouped under a space key and
 * can expire after a number of seconds. A value can be stored as it is or as a Future.
 */
package dravedor.erp.framework.cache;

import java.util.concurrent.Future;

/**
 * 
 * 全局缓存管理器
 * 
 * 
 */
public interface GlobalCacheManager {

	public void put(Object key, Object value);

	/**
	 * @param expireAfter 过期时间（秒）
	 */
	public void put(Object key, Object value, int expireAfter);

	public void put(Object space, Object key, Object value);

	public void put(Object space, Object key, Object value, int expireAfter);

	/**
	 * Stores a pending computation instead of a ready value.
	 */
	public void put(Object space, Object key, Future<?> future);

	public void put(Object space, Object key, Future<?> future, int expireAfter);

	public Object get(Object key);

	public Object get(Object space, Object key);

	public Object remove(Object key);

	public Object remove(Object space, Object key);

	public void removeAll();

}
