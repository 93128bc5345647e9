/*
 * Exercises the global cache through CacheHelper, backed by the in-memory manager that is
 * registered once before all tests. The tests cover the default and named spaces, expiry, removal,
 * Future values that are resolved on read, and Futures that are cancelled when replaced or
 * cleared. They also check that Futures resolving to nothing or failing are reported with the
 * right exception type. All tests share one cache, so each test works in its own space names.
 */
package dravedor.erp.framework.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 全局缓存：经CacheHelper调用，缓存管理器如FrameworkManager一样注册到对象容器
 */
public class CacheHelperTest {

	@BeforeClass
	public static void register() {
		// Registered once for the whole class, so every test writes to this same instance.
		ObjectContainer.registerInstance(GlobalCacheManager.class, new GlobalCacheManagerMemoryImpl());
	}

	@Test
	public void keepsExpiresAndResolvesValues() throws Exception {
		CacheHelper.putGlobalCache("k", "default");
		CacheHelper.putGlobalCache("space", "k", "spaced");
		// An expiry of 1 must be gone after the 2.5 s sleep below, while 3000000 must still be
		// present.
		CacheHelper.putGlobalCache("space", "short", "gone soon", 1);
		CacheHelper.putGlobalCache("space", "long", "kept", 3000000);
		AtomicInteger calls = new AtomicInteger();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The cache is given the Future itself, but reads below return its result, and the task
		// runs exactly once.
		CacheHelper.putGlobalCache("space", "future", executor.submit(() -> "resolved" + calls.incrementAndGet()));
		// shutdown still lets the task that was already submitted finish.
		executor.shutdown();

		assertEquals("default", CacheHelper.getGlobalCache("k"));
		assertEquals("spaced", CacheHelper.getGlobalCache("space", "k"));
		assertEquals("resolved1", CacheHelper.getGlobalCache("space", "future"));
		assertEquals("resolved1", CacheHelper.getGlobalCache("space", "future"));
		assertEquals(1, calls.get());

		Thread.sleep(2500);
		assertNull(CacheHelper.getGlobalCache("space", "short"));
		// 很长的过期时间不溢出为负数
		assertEquals("kept", CacheHelper.getGlobalCache("space", "long"));

		// Removing an entry returns the value that was stored.
		assertEquals("spaced", CacheHelper.removeGlobalCache("space", "k"));
		assertNull(CacheHelper.getGlobalCache("space", "k"));
		assertEquals("default", CacheHelper.removeGlobalCache("k"));
		assertNull(CacheHelper.getGlobalCache("k"));
	}

	@Test
	public void futureValuesExpireAreCancelledAndMustHaveAValue() throws Exception {
		FutureTask<Object> done = new FutureTask<Object>(() -> "v");
		done.run();
		// The Future is already done, so a read right away returns its value; its expiry is
		// checked after the sleep at the end.
		CacheHelper.putGlobalCache("futures", "expiring", done, 1);
		assertEquals("v", CacheHelper.getGlobalCache("futures", "expiring"));

		// 同一键放入新的Future时，未完成的旧Future被取消
		FutureTask<Object> pending = new FutureTask<Object>(() -> "never");
		CacheHelper.putGlobalCache("futures", "replaced", pending);
		FutureTask<Object> replacement = new FutureTask<Object>(() -> "new");
		replacement.run();
		CacheHelper.putGlobalCache("futures", "replaced", replacement);
		assertTrue(pending.isCancelled());
		assertEquals("new", CacheHelper.getGlobalCache("futures", "replaced"));

		FutureTask<Object> empty = new FutureTask<Object>(() -> null);
		empty.run();
		CacheHelper.putGlobalCache("futures", "empty", empty);
		// A Future that resolves to null is reported as WARN, while one that throws is reported as
		// ERROR below.
		assertErrorType(ERPExceptionType.WARN, "futures", "empty");

		FutureTask<Object> failing = new FutureTask<Object>(() -> {
			throw new IllegalStateException("boom");
		});
		failing.run();
		CacheHelper.putGlobalCache("futures", "failing", failing);
		assertErrorType(ERPExceptionType.ERROR, "futures", "failing");

		Thread.sleep(2500);
		// 解析后的值保留Future的过期时间
		assertNull(CacheHelper.getGlobalCache("futures", "expiring"));
	}

	@Test
	public void storingAgainWithoutExpiryKeepsTheNewValue() throws Exception {
		// The second put has no expiry and must outlast the first put's expiry of 1, both for a
		// plain value and for a Future.
		CacheHelper.putGlobalCache("again", "v", "old", 1);
		CacheHelper.putGlobalCache("again", "v", "new");
		CacheHelper.putGlobalCache("again", "f", new FutureTask<Object>(() -> "old"), 1);
		FutureTask<Object> replacement = new FutureTask<Object>(() -> "new");
		replacement.run();
		CacheHelper.putGlobalCache("again", "f", replacement);

		Thread.sleep(2500);
		assertEquals("new", CacheHelper.getGlobalCache("again", "v"));
		assertEquals("new", CacheHelper.getGlobalCache("again", "f"));
	}

	@Test
	public void removingWithoutKeyClearsTheWholeSpace() {
		CacheHelper.putGlobalCache("whole", "a", "1");
		CacheHelper.putGlobalCache("whole", "b", "2");
		FutureTask<Object> pending = new FutureTask<Object>(() -> "never");
		CacheHelper.putGlobalCache("whole", "f", pending);
		CacheHelper.putGlobalCache("other", "a", "kept");

		// A null key clears the whole space. The call returns null, cancels pending Futures in
		// that space and leaves the space "other" untouched.
		assertNull(CacheHelper.removeGlobalCache("whole", null));
		assertTrue(pending.isCancelled());
		assertNull(CacheHelper.getGlobalCache("whole", "a"));
		assertNull(CacheHelper.getGlobalCache("whole", "b"));
		assertNull(CacheHelper.getGlobalCache("whole", "f"));
		// assertSame shows that the stored object itself comes back.
		assertSame("kept", CacheHelper.getGlobalCache("other", "a"));
	}

	/**
	 * Passes only when getGlobalCache throws an ERPException of the given type; returning normally
	 * fails the test.
	 */
	private static void assertErrorType(ERPExceptionType type, Object space, Object key) {
		try {
			CacheHelper.getGlobalCache(space, key);
			fail("应抛出ERPException");
		} catch (ERPException e) {
			assertEquals(type, e.getType());
		}
	}
}
