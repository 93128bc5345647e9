package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

import org.hibernate.Transaction;

/**
 * 当前线程在账套中的会话，封装Hibernate会话及嵌套的TTS事务层次
 * 
 */
public class DravedorSession {
	private int ttsLevel;
	private Transaction transaction;

	/**
	 * 是否存在未提交的事务
	 */
	public boolean existsTransaction() {
		return transaction != null;
	}

	/**
	 * 当前的事务层次，没有事务时为0
	 */
	public int getTTSLevel() {
		return ttsLevel;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	protected Transaction beginTransaction() {
		throw new UnsupportedOperationException("see issue: J15");
	}

	protected Transaction commitTransaction() {
		throw new UnsupportedOperationException("see issue: J15");
	}

	protected void rollbackTransaction() {
		throw new UnsupportedOperationException("see issue: J15");
	}

	/**
	 * 回滚当前线程会话的事务
	 */
	public static void ttsrollback() {
		ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession().rollbackTransaction();
	}
}
