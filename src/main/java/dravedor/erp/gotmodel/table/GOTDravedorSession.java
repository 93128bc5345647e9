/*
 * Tracks which layer classes and which individual records are in update mode inside nested
 * transactions by storing the transaction level at which each was enabled. An entry counts as
 * active while its stored level is at most the current level. Committing a level marks the entries
 * stored at that level with Integer.MAX_VALUE, which fails that test. Both maps are cleared when
 * the outermost transaction begins, when the outermost commit ends, and when a rollback leaves no
 * transaction. Class arguments are first replaced by the class LayerClassLocator returns for their
 * name.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Transaction;

public class GOTDravedorSession extends DravedorSession {
	// 已释放的映射values为:Integer.MAX_VALUE
	private Map<Class<?>, Integer> classStartLevels;
	private Map<DravedorRecord, Integer> recordStartLevels = Collections
			.synchronizedMap(new HashMap<DravedorRecord, Integer>());

	public GOTDravedorSession() {
		classStartLevels = Collections
				.synchronizedMap(new HashMap<Class<?>, Integer>());
	}

	void enableUpdateMode(Class<?> cls) {
		cls = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(cls.getName());

		if (existsTransaction() == false)
			throw new ERPException(ERPExceptionType.WARN,
					"当前会话尚未开启事务，只有在启动事务后才能为对象开启更新模式，即xx.selectForUpdate(true)!");

		// An absent or released entry takes the current level; an existing shallower level is
		// kept, so the outer level that enabled update mode also decides when it is released.
		if (classStartLevels.containsKey(cls) == false
				|| classStartLevels.get(cls) == Integer.MAX_VALUE)
			classStartLevels.put(cls, new Integer(this.getTTSLevel()));
		else {
			if (classStartLevels.get(cls) > this.getTTSLevel())
				throw new ERPException(ERPExceptionType.WARN,
						"之前注册该类型的事务层次比当前层次更深，这种场景应不存在");
			// nothing to do
		}
	}

	void enableReadOnlyMode(Class<?> cls) {
		cls = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(cls.getName());

		if (existsTransaction() == false)
			throw new ERPException(ERPExceptionType.WARN,
					"当前会话尚未开启事务，只有在启动事务后才能为对象手动开启只读模式，即xx.selectForUpdate(false)!");

		// Only an entry stored at exactly the current level is removed, so read-only mode at a
		// deeper level cannot undo update mode that an outer level enabled.
		if (classStartLevels.containsKey(cls)
				&& classStartLevels.get(cls) == this.getTTSLevel()) {
			classStartLevels.remove(cls);
		}
	}

	boolean isClassInUpdateMode(Class<?> cls) {
		cls = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(cls.getName());
		
		if (classStartLevels.containsKey(cls)) {
			int startLevel = classStartLevels.get(cls);
			// A released entry holds MAX_VALUE, which is never at or below the level; for example,
			// enabled at level 2, it reads true at level 3 and false once level 2 commits.
			if (startLevel <= this.getTTSLevel()) {
				return true;
			}
		}
		return false;
	}

	void enableRecordUpdateMode(DravedorRecord rec) {
		if (existsTransaction() == false)
			throw new ERPException(ERPExceptionType.WARN,
					"当前会话尚未开启事务，只有在启动事务后才能以更新模式读取记录!");

		if (recordStartLevels.containsKey(rec) == false
				|| recordStartLevels.get(rec) == Integer.MAX_VALUE)
			recordStartLevels.put(rec, new Integer(this.getTTSLevel()));
		else {
			// Unlike a class entry, a record re-enabled at a shallower level moves down to that
			// level; for example, stored 3 and now at level 2 it becomes 2.
			if (recordStartLevels.get(rec) > this.getTTSLevel()) {
				recordStartLevels.put(rec, new Integer(this.getTTSLevel()));
			}
		}
	}

	boolean isRecordInUpdateMode(DravedorRecord rec) {
		if (recordStartLevels.containsKey(rec)) {
			int startLevel = recordStartLevels.get(rec);
			if (startLevel <= this.getTTSLevel()) {
				return true;
			}
		}
		return false;
	}

	@Override
	synchronized protected Transaction beginTransaction() {
		Transaction t = super.beginTransaction();
		// Starting the outermost transaction drops entries left over from an earlier one.
		if (this.getTTSLevel() == 1 && this.getTransaction() != null) {
			recordStartLevels.clear();
			classStartLevels.clear();
		}
		return t;
	}

	@Override
	synchronized protected Transaction commitTransaction() {
		Transaction t = super.commitTransaction();
		// After the parent commit the level has already dropped by one, so adding one names the
		// level just closed; committing from level 2 leaves level 1 and releases the entries
		// stored at 2.
		int level = this.getTTSLevel() + 1;

		releaseRecordLevel(level);
		releaseClassLevel(level);

		if (this.getTTSLevel() == 0 && this.getTransaction() == null) {
			recordStartLevels.clear();
			classStartLevels.clear();
		}
		return t;
	}

	@Override
	synchronized protected void rollbackTransaction() {
		super.rollbackTransaction();
		// A rollback does not release entries level by level; it clears both maps only once no
		// transaction remains.
		if (existsTransaction() == false) {
			recordStartLevels.clear();
			classStartLevels.clear();
		}
	}

	private void releaseClassLevel(int ttsLevel) {
		// The loop only replaces values under existing keys, so the key set keeps its structure
		// while it is being walked.
		for (Class cls:classStartLevels.keySet())
			if (classStartLevels.get(cls) == ttsLevel)
				classStartLevels.put(cls, new Integer(Integer.MAX_VALUE));
	}

	private void releaseRecordLevel(int ttsLevel) {
		for (DravedorRecord rec : recordStartLevels.keySet())
			if (recordStartLevels.get(rec) == ttsLevel) {
				recordStartLevels.put(rec, new Integer(Integer.MAX_VALUE));
			}
	}
}
