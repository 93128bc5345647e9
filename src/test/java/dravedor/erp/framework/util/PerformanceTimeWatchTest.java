/*
 * Checks the per-thread stage stopwatch: repeated start and stop pairs add up, a stage is not
 * visible from another thread, print writes the totals, and stop without start and clearing behave
 * as expected.
 */
package dravedor.erp.framework.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * 按阶段计时的线程秒表
 */
public class PerformanceTimeWatchTest {

	@Test
	public void stagesAddUpPerThread() throws Exception {
		// Clears the thread's earlier stages, so the totals count only this test.
		PerformanceTimeWatch.clearAll();
		PerformanceTimeWatch.start("load");
		Thread.sleep(120);
		PerformanceTimeWatch.stop("load");
		Thread.sleep(200);
		PerformanceTimeWatch.start("load");
		Thread.sleep(120);
		PerformanceTimeWatch.stop("load");
		long load = PerformanceTimeWatch.totalTimeMills("load");
		// Two 120 ms intervals give at least 240; counting the 200 ms gap would reach 440, so the
		// upper bound shows the gap is left out.
		assertTrue(String.valueOf(load), load >= 240 && load < 440);

		// 空阶段名即"default"
		PerformanceTimeWatch.start(null);
		Thread.sleep(50);
		PerformanceTimeWatch.stop("");
		assertTrue(PerformanceTimeWatch.totalTimeMills("default") >= 50);

		AtomicReference<Long> other = new AtomicReference<>(-1L);
		Thread thread = new Thread(() -> other.set(PerformanceTimeWatch.totalTimeMills("load")));
		thread.start();
		thread.join();
		// A new thread has no stages, so it reads null.
		assertNull(other.get());

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Captures standard output through a UTF-8 stream and restores the original in the finally
		// block.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			PerformanceTimeWatch.print();
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.startsWith("Performance Time"));
		// The printed load line shows the same total that totalTimeMills returned.
		assertTrue(printed, printed.contains("load       " + load + " ms"));
	}

	@Test
	public void stopWithoutStartAndClearing() {
		PerformanceTimeWatch.stop("never");
		// Stop without a start records nothing.
		assertNull(PerformanceTimeWatch.totalTimeMills("never"));

		PerformanceTimeWatch.start("a");
		PerformanceTimeWatch.stop("a");
		// A second stop after the stage has stopped does not throw.
		PerformanceTimeWatch.stop("a");
		PerformanceTimeWatch.start("b");
		PerformanceTimeWatch.stop("b");
		long a = PerformanceTimeWatch.totalTimeMills("a");
		assertTrue(a >= 0);
		// clear removes one stage, while clearAll below removes all the others.
		PerformanceTimeWatch.clear("a");
		assertNull(PerformanceTimeWatch.totalTimeMills("a"));
		PerformanceTimeWatch.clearAll();
		assertNull(PerformanceTimeWatch.totalTimeMills("b"));
	}
}
