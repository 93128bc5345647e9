/*
 * Provides one static entry point, run, for transactional work on the calling thread.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 在DravedorSession事务中执行操作：当前线程已有本账套的会话时进入其下一事务层次，否则使用新的会话并在最后关闭；
 * 成功提交，异常回滚整个事务
 * 
 */
public class DravedorSessionTemplate {
	public static void run(Runnable action) {
		DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		DravedorSession session = sessionFactory.getCurrentDravedorSession();
		// A session for another data area is not joined. If the current session is on A but the
		// thread now uses B, a new B session is opened.
		boolean newSession = session == null || !session.getDataArea().equals(DataAreaHelper.getCurrentDataArea());
		if (newSession) {
			session = sessionFactory.newDravedorSession();
		}
		try {
			session.beginTransaction();
			action.run();
			session.commitTransaction();
		} catch (RuntimeException | Error e) {
			// The action may already have rolled back, so this is checked first.
			if (session.existsTransaction()) {
				session.rollbackTransaction();
			}
			throw e;
		} finally {
			if (newSession) {
				sessionFactory.closeDravedorSession(session);
			}
		}
	}
}
