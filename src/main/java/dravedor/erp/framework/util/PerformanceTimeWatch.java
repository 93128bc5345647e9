/*
 * Times named stages with a wall-clock stopwatch, keeping start marks and summed durations in a
 * map of per-stage maps held through ThreadLocalManager. Call start then stop for a stage;
 * repeated start/stop pairs add up, totalTimeMills reads the sum, and print lists every stage.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class PerformanceTimeWatch {
	
	public static void start(String stage) {
		Map<String, Map<String, Long>> performanceDataMap = getThreadPerformanceMap();
		// A blank or null stage name is stored under "default", the same as in every other method.
		Map<String, Long> stageDataMap = performanceDataMap.get(StringUtils.isBlank(stage) ? "default" : stage);
		
		if (stageDataMap == null) {
			stageDataMap = new HashMap<String, Long>();
			performanceDataMap.put(StringUtils.isBlank(stage) ? "default" : stage, stageDataMap);
		}
		// Only the start mark is overwritten, so an earlier "duration" survives and later stops
		// add to it.
		stageDataMap.put("start", System.currentTimeMillis());
	}
	
	public static void stop(String stage) {
		Map<String, Long> stageDataMap = getThreadPerformanceMap().get(StringUtils.isBlank(stage) ? "default" : stage);
		if (stageDataMap != null) {
			Long startTimeMills = stageDataMap.get("start");
			if (startTimeMills != null) {
				Long duration = stageDataMap.get("duration");
				if (duration == null) {
					duration = System.currentTimeMillis() - startTimeMills;
				} else {
					// Example: a first run of 250 ms stored 250, and a second run of 300 ms makes
					// it 550.
					duration += System.currentTimeMillis() - startTimeMills;
				}
				stageDataMap.put("duration", duration);
			}
			// Dropping the mark makes a second stop without a new start add nothing.
			stageDataMap.remove("start");
		}
	}
	
	public static void clear(String stage) {
		Map<String, Map<String, Long>> performanceDataMap = getThreadPerformanceMap();
		performanceDataMap.remove(StringUtils.isBlank(stage) ? "default" : stage);;
	}
	
	public static void clearAll() {
		getThreadPerformanceMap().clear();
	}
	
	public static Long totalTimeMills(String stage) {
		Map<String, Long> stageDataMap = getThreadPerformanceMap().get(StringUtils.isBlank(stage) ? "default" : stage);
		if (stageDataMap != null) {
			return stageDataMap.get("duration");
		}
		
		return null;
	}
	
	public static void print() {
		Map<String, Map<String, Long>> performanceDataMap = getThreadPerformanceMap();
		Optional<Integer> stageKeyMaxLength = performanceDataMap.keySet().stream().map(String::length).max(Integer::compare);
		
		StringBuffer buffer = new StringBuffer("Performance Time" + System.lineSeparator());
		performanceDataMap.entrySet().forEach(entry -> {
			buffer.append(entry.getKey()).append("    ");
			// Pads names to the longest key: with "default" (7) and "load" (4), "load" gets four
			// spaces plus three more.
			for (int i = 0; i < stageKeyMaxLength.get() - entry.getKey().length(); i++) {
				buffer.append(" ");
			}
			// A stage started but never stopped has no duration and prints "null ms".
			buffer.append(String.format("%s ms", entry.getValue().get("duration"))).append(System.lineSeparator());
		});
		
		System.out.println(buffer.toString().trim());
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Long>> getThreadPerformanceMap() {
		
		Map<String, Map<String, Long>> performanceDataMap = (Map<String, Map<String, Long>>) ThreadLocalManager.getProperty(PerformanceTimeWatch.class.getName());
		if (performanceDataMap == null) {
			// LinkedHashMap keeps stages in first-start order, which print follows.
			performanceDataMap = new LinkedHashMap<String, Map<String, Long>>();
			ThreadLocalManager.setProperty(PerformanceTimeWatch.class.getName(), performanceDataMap);
		}
		
		return performanceDataMap;
	}
	
}
