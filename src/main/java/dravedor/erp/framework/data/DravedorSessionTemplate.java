package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 在新的DravedorSession事务中执行操作：成功提交，异常回滚，最后关闭会话
 * 
 */
public class DravedorSessionTemplate {
	public static void run(Runnable action) {
		DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		DravedorSession session = sessionFactory.newDravedorSession();
		try {
			session.beginTransaction();
			action.run();
			session.commitTransaction();
		} catch (RuntimeException e) {
			if (session.existsTransaction()) {
				session.rollbackTransaction();
			}
			throw e;
		} finally {
			sessionFactory.closeDravedorSession(session);
		}
	}
}
