/*
 * Wraps one Hibernate Session opened in the data area that is current at construction, and nests
 * transactions with a level counter. Only the outermost begin opens a database transaction, and
 * only the matching outermost commit commits it. A rollback at any level discards the whole
 * transaction. DravedorSessionFactory creates and closes these sessions.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * 当前线程在账套中的会话，封装Hibernate会话及嵌套的TTS事务层次
 * 
 */
public class DravedorSession {
	private String dataArea;
	private Session session;
	private int ttsLevel;
	/**
	 * Non-null exactly while ttsLevel is above zero.
	 */
	private Transaction transaction;

	/**
	 * 在当前账套中打开会话
	 */
	public DravedorSession() {
		this.dataArea = DataAreaHelper.getCurrentDataArea();
		DravedorHibernateSessionFactory sessionFactory = ObjectContainer
				.getInstance(DravedorHibernateSessionFactory.class, dataArea);
		if (sessionFactory == null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套%s没有Hibernate会话工厂，无法打开会话", dataArea));
		this.session = sessionFactory.getSessionFactory().openSession();
	}

	public String getDataArea() {
		return dataArea;
	}

	/**
	 * 会话使用的Hibernate会话
	 */
	public Session getSession() {
		return session;
	}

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

	/**
	 * 进入下一事务层次，最外层开启数据库事务
	 */
	protected Transaction beginTransaction() {
		if (ttsLevel == 0)
			transaction = session.beginTransaction();
		ttsLevel++;
		return transaction;
	}

	/**
	 * 退出当前事务层次，最外层提交数据库事务
	 */
	protected Transaction commitTransaction() {
		if (ttsLevel == 0)
			throw new ERPException(ERPExceptionType.WARN, "当前会话没有可提交的事务，事务可能已被回滚！");
		Transaction t = transaction;
		// Example: begin, begin, commit, commit moves the level through 0, 1, 2, 1, 0, and only
		// the last commit calls t.commit().
		ttsLevel--;
		if (ttsLevel == 0) {
			// Cleared before committing, so a failing commit still leaves no open transaction in
			// this session.
			transaction = null;
			t.commit();
		}
		return t;
	}

	/**
	 * 回滚整个事务，无论当前处于哪个事务层次
	 */
	protected void rollbackTransaction() {
		Transaction t = transaction;
		ttsLevel = 0;
		transaction = null;
		if (t != null) {
			try {
				t.rollback();
			} finally {
				// Runs even if the rollback throws, detaching entities whose state the rollback
				// discarded.
				session.clear();
			}
		}
	}

	/**
	 * 关闭会话，未提交的事务被回滚
	 */
	void close() {
		try {
			if (existsTransaction())
				rollbackTransaction();
		} finally {
			session.close();
		}
	}

	/**
	 * 回滚当前线程会话的事务
	 */
	public static void ttsrollback() {
		// Requires a current session on this thread; with none, the call is made on null.
		ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession().rollbackTransaction();
	}
}
