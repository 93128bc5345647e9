/*
 * Keeps an in-memory cache split into namespaces, each with plain values, pending Futures and
 * expiry deadlines held in three maps keyed by namespace. Calls without a namespace use one fixed
 * default namespace. The first get for a key resolves its pending Future and moves the result into
 * the value map. A daemon timer sweeps deadlines once a second through the public remove path.
 * Each per-namespace operation locks on the namespace object, so sweeps and callers on one
 * namespace do not interleave.
 */
package dravedor.erp.framework.cache;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 
 * 基于内存的全局缓存实现
 * 
 * 
 */
public class GlobalCacheManagerMemoryImpl implements GlobalCacheManager {

	private static Logger log = Logger.getLogger(GlobalCacheManagerMemoryImpl.class);

	private static final Object defaultSpace = GlobalCacheManagerMemoryImpl.class.getName();
	
	private boolean weakValues = false;
	private Map<Object, Map<Object, Object>> spaceValues;
	private Map<Object, Map<Object, Future<?>>> spaceFutures;
	/**
	 * Deadlines are absolute epoch milliseconds; only keys stored with a positive expireAfter have
	 * one.
	 */
	private Map<Object,Map<Object,Long>> expireTimes;
	
	private Timer expireTimer;

	/**
	 * 创建基于内存实现的全局缓存实例
	 */
	public GlobalCacheManagerMemoryImpl() {
		this.spaceValues = new ConcurrentHashMap<>();
		this.spaceFutures = new ConcurrentHashMap<>();
		this.expireTimes = new ConcurrentHashMap<>();
		
		//启动缓存过期检查定时器
		expireTimer = new Timer("Global Cache Expire  Check Timer", true);
		// Starts at once and repeats every 1000 ms; the catch matters because an uncaught
		// exception would end the Timer thread and stop all later sweeps.
		expireTimer.schedule(new TimerTask()  {
			
			@Override
			public void run() {
				try{
					removeExpired();
				}catch(Throwable e){
					log.warn("全局缓存过期检查错误",e);
				}
				
			}
		}, 0, 1000);
	}
	
	/**
	 * A key expires when its deadline is strictly before the time read at the start of the sweep.
	 * Its value and any pending Future go through remove, then its deadline is dropped, and a
	 * namespace whose deadline map ends up empty is dropped as well.
	 */
	private void removeExpired(){
		long timeMills = System.currentTimeMillis();
		
		Iterator<Entry<Object,Map<Object,Long>>> iterator = expireTimes.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<Object,Map<Object,Long>> entry = iterator.next();
			synchronized (entry.getKey()) {
				Iterator<Entry<Object,Long>> spaceIterator = entry.getValue().entrySet().iterator();
				while(spaceIterator.hasNext()){
					Entry<Object,Long> spaceEntry = spaceIterator.next();
					if(spaceEntry.getValue() < timeMills){
						log.debug(String.format("Remove Expire Global Cache 【%s  %s】", entry.getKey(),spaceEntry.getKey()));
						remove(entry.getKey(), spaceEntry.getKey());
						spaceIterator.remove();
					}
				}
				if(expireTimes.get(entry.getKey()).isEmpty()){
					iterator.remove();
				}
			}
		}
		
	}

	@Override
	public void put(Object key, Object value) {
		put(defaultSpace, key, value);
	}
	
	@Override
	public void put(Object key, Object value,int expireAfter) {
		put(defaultSpace, key, value,expireAfter);
	}

	@Override
	public void put(Object space, Object key, Object value) {
		put(space, key, value, -1);
	}

	@Override
	public void put(Object space, Object key, Object value, int expireAfter) {
		synchronized (space) {
			if (!spaceValues.containsKey(space)) {
				spaceValues.put(space, new ConcurrentHashMap<Object, Object>());
			}
			Map<Object, Object> spaceMap = spaceValues.get(space);
			// Wrapped values can be collected while still cached; get unwraps them and returns
			// null once they have been collected.
			if (weakValues) {
				spaceMap.put(key, new WeakReference<Object>(value));
			} else {
				spaceMap.put(key, value);
			}

			// expireAfter counts seconds, so 30 stored at 1,000,000 ms gives a deadline of
			// 1,030,000 ms. Zero or less clears any earlier deadline for the key, so re-putting it
			// without expiry keeps it from being swept.
			if(expireAfter > 0){
				if(!expireTimes.containsKey(space)){
					expireTimes.put(space, new ConcurrentHashMap<Object,Long>());
				}
				Map<Object,Long>  spaceExpireKeys = expireTimes.get(space);
				spaceExpireKeys.put(key, System.currentTimeMillis() + expireAfter * 1000L );
			}else if(expireTimes.containsKey(space)){
				expireTimes.get(space).remove(key);
			}
		}
	}

	@Override
	public void put(Object space, Object key, Future<?> future) {
		put(space, key, future,-1);
	}

	@Override
	public void put(Object space, Object key, Future<?> future,int expireAfter) {
		synchronized (space) {
			if(!spaceFutures.containsKey(space)){
				spaceFutures.put(space, new ConcurrentHashMap<Object,Future<?>>());
			}
			Map<Object,Future<?>> spaceFutureMap = spaceFutures.get(space);
			try{
				// An unfinished Future already under this key is cancelled with interruption
				// before being replaced; errors from cancelling are ignored.
				Future<?> _future = spaceFutureMap.get(key);
				if(_future != null && !_future.isDone()){
					_future.cancel(true);
				}
			}catch(Exception e){
			}
			spaceFutureMap.put(key, future);
			
			if(expireAfter > 0){
				if(!expireTimes.containsKey(space)){
					expireTimes.put(space, new ConcurrentHashMap<Object,Long>());
				}
				Map<Object,Long>  spaceExpireKeys = expireTimes.get(space);
				spaceExpireKeys.put(key, System.currentTimeMillis() + expireAfter * 1000L );
			}else if(expireTimes.containsKey(space)){
				expireTimes.get(space).remove(key);
			}
		}
	}

	
	@Override
	public Object get(Object key) {
		return get(defaultSpace,key);
	}
	
	@Override
	public Object get(Object space, Object key) {
		synchronized (space) {
			
			if (spaceFutures.containsKey(space)) {
				Map<Object, Future<?>> spaceFutureMap = spaceFutures.get(space);
				if (spaceFutureMap.containsKey(key)) {
					Object value = null;
					try {
						value = spaceFutureMap.remove(key).get();
					} catch (InterruptedException | ExecutionException e) {
						throw new ERPException(ERPExceptionType.ERROR,String.format("%s.%s缓存错误", space,key),e);
					}
					if ((value == null) || (value instanceof Void)) {
						throw new ERPException(ERPExceptionType.WARN,String.format("缓存%s.%s值错误，值不允许为空", space,key));
					}
					//解析后的值保留Future的过期时间
					Map<Object, Long> spaceExpireKeys = expireTimes.get(space);
					// put without expiry deletes the key's deadline, so the deadline is read first
					// and written back to carry the Future's expiry over to the resolved value.
					Long expireTime = spaceExpireKeys == null ? null : spaceExpireKeys.get(key);
					put(space, key, value);
					if (expireTime != null) {
						spaceExpireKeys.put(key, expireTime);
					}

					if (spaceFutureMap.isEmpty()) {
						spaceFutures.remove(space);
					}
				}
			}
		}

		Map<Object, Object> spaceMap = spaceValues.get(space);
		if (spaceMap != null) {
			Object object = spaceMap.get(key);
			if ((weakValues) && (object instanceof WeakReference)) {
				return ((WeakReference<?>) object).get();
			}
			return object;
		}

		return null;
	}

	@Override
	public Object remove(Object key) {
		return remove(defaultSpace,key);
	}
	
	@Override
	public Object remove(Object space, Object key) {
		synchronized (space) {
			if (spaceFutures.containsKey(space)) {
				Map<Object, Future<?>> spaceFutureMap = spaceFutures.get(space);
				if (key != null) {
					if (spaceFutureMap.containsKey(key)) {
						try {
							spaceFutureMap.remove(key).cancel(true);
						} catch (Exception e) {
						}
					}
				} else {
					Iterator<Entry<Object, Future<?>>> iterator = spaceFutureMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<Object, Future<?>> entry = iterator.next();
						try {
							entry.getValue().cancel(true);
						} catch (Exception e) {
						}
						iterator.remove();
					}
				}
				if (spaceFutureMap.isEmpty()) {
					spaceFutures.remove(space);
				}
			}
			
			Map<Object, Object> spaceMap = spaceValues.get(space);
			if (key == null) {
				spaceValues.remove(space);
			} else if (spaceMap != null && spaceMap.containsKey(key)) {
				return spaceMap.remove(key);
			}
			return null;
		}
	}

	@Override
	public synchronized void removeAll() {
		Iterator<Entry<Object, Map<Object, Future<?>>>> iterator = spaceFutures.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Object, Map<Object, Future<?>>> entry = iterator.next();
			Map<Object, Future<?>> spaceFutureMap = entry.getValue();
			Iterator<Entry<Object, Future<?>>> spaceIterator = spaceFutureMap.entrySet().iterator();
			while (spaceIterator.hasNext()) {
				Entry<Object, Future<?>> spaceEntry = spaceIterator.next();
				try {
					spaceEntry.getValue().cancel(true);
				} catch (Exception e) {
				}
				spaceIterator.remove();
			}
			iterator.remove();
		}

		spaceValues.clear();
	}
}
