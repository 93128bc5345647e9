/*
 * Implements DAO.getList for a data area fixed at construction. Each call opens a new
 * StatelessSession, binds parameters and paging through DAOHelper.prepare, and closes the session
 * in finally. The thread's current session is not used, so reads see no open transaction of the
 * caller.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;

import java.util.List;
import java.util.Map;

import org.hibernate.StatelessSession;

/**
 * 基于Hibernate StatelessSession的账套数据访问对象，每次查询使用独立的无状态会话
 * 
 */
public class DAOStatelessSessionImpl implements DAO {
	private String dataArea;

	public DAOStatelessSessionImpl(String dataArea) {
		this.dataArea = dataArea;
	}

	@Override
	public List<?> getList(String hql, Map<String, ?> params, int startIndex, int pageSize) {
		StatelessSession session = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea)
				.getSessionFactory().openStatelessSession();
		try {
			return DAOHelper.prepare(session.createQuery(hql), params, startIndex, pageSize).list();
		} finally {
			session.close();
		}
	}
}
