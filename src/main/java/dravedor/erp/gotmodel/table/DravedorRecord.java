/*
 * Base class for generated table records. It holds the recId key and the created and modified
 * session, date, time and user fields. Hibernate save, update and delete are wrapped in before and
 * after application events, all on the thread's current session. Insert needs an open transaction;
 * update and delete also need the record in update mode. A record gets that mode when
 * selectForUpdate(true) is called before DAOHelper.getRecordList reads it, and insert grants it to
 * the record it saves. Each write flushes at once, so database errors surface before the
 * after-event.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

/**
 * GOT表记录的基类，生成的表类继承该类。记录由账套的Hibernate会话工厂按GOT表映射，主键为recId，
 * 系统字段按表的RecordCM映射
 * 
 */
public abstract class DravedorRecord<T> {
	/**
	 * This is the primary key, 0 until set.
	 */
	private long recId;
	private String createdSessionId;
	private String modifiedSessionId;
	private Date createdDate;
	private Time createdTime;
	private String createdBy;
	private Date modifiedDate;
	private Time modifiedTime;
	private String modifiedBy;

	/**
	 * 将记录转换为字段名到值的Map，字段名a_b$c对应a.b.c
	 */
	public Map<String, Object> castToMap() {
		// A HashMap is used, so the key order follows no rule.
		Map<String, Object> map = new HashMap<String, Object>();
		for (Method method : getClass().getMethods()) {
			String name = method.getName();
			// Skips non-getters, a bare "get", getters with parameters, statics and Object's
			// getClass; inherited getters such as getRecId are kept.
			if (!name.startsWith("get") || name.length() == 3 || method.getParameterCount() != 0
					|| Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class)
				continue;
			// getCustomerName gives customerName.
			String fieldName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			int index = fieldName.lastIndexOf('$');
			if (index >= 0)
				fieldName = fieldName.substring(0, index).replace('_', '.') + "." + fieldName.substring(index + 1);
			try {
				map.put(fieldName, method.invoke(this));
			} catch (Exception e) {
				// A reflection failure is rethrown with the field name so the bad getter can be
				// found.
				throw new ERPException(String.format("读取记录字段%s时出现错误", fieldName), e);
			}
		}
		return map;
	}

	/**
	 * 初始化新记录：发布初始化前事件，执行initValue，发布初始化后事件
	 */
	public void init() {
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeInitEvent(this));
		// The hook runs between the two events, so before-listeners see the record before its
		// defaults and after-listeners see it after.
		initValue();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterInitEvent(this));
	}

	/**
	 * 设置新记录的初值，由表类覆盖
	 */
	protected void initValue() {
	}

	/**
	 * 在当前会话的事务中插入记录，插入的记录在本事务层次内可更新
	 */
	public void insert() {
		// The transaction check comes first, so no event fires when there is no transaction.
		GOTDravedorSession session = getTransactionSession();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeInsertEvent(this));
		RecordUtil.prepareDoInsert(this);
		session.getSession().save(this);
		// The flush sends the insert now, so a failure happens before the after-insert event.
		session.getSession().flush();
		// Registering the new record lets the same transaction update or delete it without reading
		// it again.
		session.enableRecordUpdateMode(this);
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterInsertEvent(this));
	}

	/**
	 * 在当前会话的事务中更新以更新模式读取的记录
	 */
	public void update() {
		// This throws before any event if there is no transaction or the record was not read in
		// update mode.
		GOTDravedorSession session = getUpdateSession();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeUpdateEvent(this));
		RecordUtil.prepareDoUpdate(this);
		session.getSession().update(this);
		// The update is flushed at once, so errors are raised before the after-update event.
		session.getSession().flush();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterUpdateEvent(this));
	}

	/**
	 * 在当前会话的事务中删除以更新模式读取的记录
	 */
	public void delete() {
		GOTDravedorSession session = getUpdateSession();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordBeforeDeleteEvent(this));
		// The delete is flushed right after, so the after-delete event only fires once the row has
		// been removed.
		session.getSession().delete(this);
		session.getSession().flush();
		ApplicationEventHelper.publishApplicationEvent(new DravedorRecordAfterDeleteEvent(this));
	}

	/**
	 * 为本表开启（true）或关闭（false）更新模式：更新模式下读取的记录被锁定并可更新、删除
	 */
	public void selectForUpdate(boolean forUpdate) {
		DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (session == null)
			throw new ERPException(ERPExceptionType.WARN, "当前线程没有会话，不能为记录开启或关闭更新模式!");
		// The mode applies to the class, not one record, and affects only later reads through
		// DAOHelper.getRecordList.
		if (forUpdate)
			((GOTDravedorSession) session).enableUpdateMode(getClass());
		else
			((GOTDravedorSession) session).enableReadOnlyMode(getClass());
	}

	private GOTDravedorSession getTransactionSession() {
		DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		// Both no session and a session without a transaction raise the same WARN.
		if (session == null || !session.existsTransaction())
			throw new ERPException(ERPExceptionType.WARN, "当前会话尚未开启事务，只有在启动事务后才能插入、更新或删除记录!");
		return (GOTDravedorSession) session;
	}

	private GOTDravedorSession getUpdateSession() {
		GOTDravedorSession session = getTransactionSession();
		// This is a per-record check; reading the class in update mode inside a transaction is
		// what sets it.
		if (!session.isRecordInUpdateMode(this))
			throw new ERPException(ERPExceptionType.WARN,
					"记录未以更新模式读取，不能更新或删除，请在事务中先调用selectForUpdate(true)再读取记录!");
		return session;
	}

	public long getRecId() {
		return recId;
	}

	public void setRecId(long recId) {
		this.recId = recId;
	}

	public String getCreatedSessionId() {
		return createdSessionId;
	}

	public void setCreatedSessionId(String createdSessionId) {
		this.createdSessionId = createdSessionId;
	}

	public String getModifiedSessionId() {
		return modifiedSessionId;
	}

	public void setModifiedSessionId(String modifiedSessionId) {
		this.modifiedSessionId = modifiedSessionId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Time getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Time createdTime) {
		this.createdTime = createdTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Time getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Time modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
