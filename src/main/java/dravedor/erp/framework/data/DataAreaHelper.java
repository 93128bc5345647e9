/*
 * Tracks which data area the current thread works in and looks up objects registered for it. A
 * thread-local stack, filled by startUsingDataArea and emptied by endUsingDataArea, holds the
 * switched data areas. When the stack is empty, the first data area from DataAreaManager is used.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * 账套工具：当前线程使用的账套、缺省账套及当前账套中注册的对象
 * 
 */
public class DataAreaHelper {
	// 当前线程通过DataAreaSwitcher切换的账套，栈顶为当前账套
	private static ThreadLocal<Deque<String>> usingDataAreas = new ThreadLocal<Deque<String>>();

	/**
	 * 当前线程使用的账套，未切换账套时为缺省账套
	 */
	public static String getCurrentDataArea() {
		Deque<String> dataAreas = usingDataAreas.get();
		if (dataAreas != null && !dataAreas.isEmpty()) {
			// Example: switching to A then B gives the stack [B, A], so B is returned.
			return dataAreas.peek();
		}
		return getDefaultDataArea();
	}

	/**
	 * 缺省账套，即账套管理器中的第一个账套；没有账套时为null
	 */
	public static String getDefaultDataArea() {
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		if (dataAreaManager == null) {
			return null;
		}
		Iterator<DataArea> itr = dataAreaManager.getDataAreas().iterator();
		return itr.hasNext() ? itr.next().getName() : null;
	}

	/**
	 * 当前账套中注册的对象
	 */
	public static <T> T getInstance(Class<T> type) {
		return ObjectContainer.getInstance(type, getCurrentDataArea());
	}

	static void startUsingDataArea(String dataArea) {
		Deque<String> dataAreas = usingDataAreas.get();
		if (dataAreas == null) {
			dataAreas = new ArrayDeque<String>();
			usingDataAreas.set(dataAreas);
		}
		dataAreas.push(dataArea);
	}

	static void endUsingDataArea(String dataArea) {
		Deque<String> dataAreas = usingDataAreas.get();
		if (dataAreas != null) {
			// Removes the newest matching entry rather than popping, so mismatched ends still
			// remove the named area. Clearing the ThreadLocal when empty leaves a reused thread
			// with no stale stack.
			dataAreas.removeFirstOccurrence(dataArea);
			if (dataAreas.isEmpty()) {
				usingDataAreas.remove();
			}
		}
	}
}
