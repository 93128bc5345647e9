/*
 * Checks that DateTimeUtils gives each caller its own pattern's result when four threads format
 * and parse at once, and that currentDate follows the JVM default time zone.
 */
package dravedor.erp.framework.logging.utils;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * 多个线程同时按不同格式格式化、解析时，各自得到自己格式的结果；当前日期按本地时区
 */
public class DateTimeUtilsConcurrencyTest {

	@Test
	public void concurrentCallersKeepTheirOwnPattern() throws Exception {
		Date date = DateTimeUtils.parseForMillisecond("2024-02-29 13:05:09.123");
		ExecutorService executor = Executors.newFixedThreadPool(4);
		List<Future<Integer>> results = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			// Even-numbered threads use the millisecond pattern and odd-numbered ones the
			// date-only pattern, so any formatter shared between threads would mix them;
			// millisecond text is also parsed back and must equal the original Date.
			final boolean millis = t % 2 == 0;
			results.add(executor.submit(() -> {
				int wrong = 0;
				for (int i = 0; i < 5000; i++) {
					String text = millis ? DateTimeUtils.formatToMillisecond(date) : DateTimeUtils.formatToDate(date);
					if (!text.equals(millis ? "2024-02-29 13:05:09.123" : "2024-02-29")
							|| (millis && !DateTimeUtils.parseForMillisecond(text).equals(date))) {
						wrong++;
					}
				}
				return wrong;
			}));
		}
		int wrong = 0;
		for (Future<Integer> result : results) {
			// get() waits for each task and rethrows its failure, so the sum covers all four
			// threads before the assertion.
			wrong += result.get();
		}
		executor.shutdown();
		assertEquals(0, wrong);
	}

	@Test
	public void currentDateIsTheLocalDateWestOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		// In a zone west of UTC the local date differs from the UTC date for part of each day;
		// finally restores the default zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			assertEquals(LocalDate.now().toString(), DateTimeUtils.currentDate().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
