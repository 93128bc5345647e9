/*
 * Static entry points to the shared global cache. Each call looks up the GlobalCacheManager from
 * ObjectContainer at call time and passes its arguments on unchanged, so the helper holds no state
 * of its own.
 */
package dravedor.erp.framework.cache;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.concurrent.Future;

public final class CacheHelper {
	
	public static void putGlobalCache(Object key,Object value){
		getCacheManager().put(key,value);
	}

	/**
	 * expireAfter is passed straight through; in the memory manager it counts seconds, and a value
	 * of zero or less means no expiry.
	 */
	public static void putGlobalCache(Object key,Object value,int expireAfter){
		getCacheManager().put(key,value,expireAfter);
	}

	public static void putGlobalCache(Object namespace,Object key,Object value){
		getCacheManager().put(namespace,key,value);
	}

	public static void putGlobalCache(Object namespace,Object key,Object value,int expireAfter){
		getCacheManager().put(namespace,key,value,expireAfter);
	}

	/**
	 * Storing a Future lets a later getGlobalCache call block until the result is ready and then
	 * keep the resolved value in its place.
	 */
	public static void putGlobalCache(Object namespace, Object key, Future<?> value){
		getCacheManager().put(namespace,key,value);
	}
	
	public static void putGlobalCache(Object namespace, Object key, Future<?> value,int expireAfter){
		getCacheManager().put(namespace,key,value,expireAfter);
	}

	public static Object getGlobalCache(Object key){
		return getCacheManager().get(key);
	}
	
	public static Object getGlobalCache(Object namespace,Object key){
		return getCacheManager().get(namespace,key);
	}

	public static Object removeGlobalCache(Object key){
		return getCacheManager().remove(key);
	}

	public static Object removeGlobalCache(Object namespace,Object key){
		return getCacheManager().remove(namespace,key);
	}

	private static GlobalCacheManager getCacheManager(){
		return ObjectContainer.getInstance(GlobalCacheManager.class);
	}
	
}
