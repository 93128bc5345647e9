/*
 * Runs HQL and native SQL queries against the current data area through one query helper. If the
 * thread's current session belongs to that data area, the work runs in it and sees its
 * transaction. Otherwise a fresh session is opened from the data area's factory and closed
 * afterwards. prepare binds parameters and paging and is also used by DAOStatelessSessionImpl;
 * toAliasMaps turns rows into alias maps.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.transform.AliasToEntityMapResultTransformer;

/**
 * 在当前账套中执行HQL及原生SQL查询：有当前线程本账套的会话时在其中（及其事务中）查询，否则使用临时会话
 * 
 */
public class DAOHelper {
	/**
	 * 管理员设置的查询数据上限：Config.xml中general-configuration/dravedor.framework.query.max_list_size，缺省10000
	 */
	public static int getMaxListSize() {
		String value = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("general-configuration").getProperty("dravedor.framework.query.max_list_size");
		// A blank or missing value gives 10000; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return StringUtils.isNotBlank(value) ? Integer.parseInt(value.trim()) : 10000;
	}

	/**
	 * 执行HQL查询，返回查询的属性值
	 */
	public static List<?> getPropertiesList(String hql, Map<String, ?> params) {
		// Startindex 0 and pageSize 0 mean no paging, so every matching row is returned.
		return query(session -> prepare(session.createQuery(hql), params, 0, 0).list());
	}

	/**
	 * 执行HQL查询，每行结果为别名到值的Map，别名中的$表示.
	 */
	public static List<?> getPropertiesListAliasMap(String hql, Map<String, ?> params, int startIndex, int pageSize) {
		return query(session -> toAliasMaps(prepare(session.createQuery(hql), params, startIndex, pageSize)));
	}

	/**
	 * 执行HQL查询，返回记录；表处于更新模式时记录被锁定并以更新模式读取
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getRecordList(Class<T> recordClass, String hql, int startIndex, int pageSize) {
		DravedorSession current = getCurrentSession();
		// This is decided before the query runs. It is true only for a GOT session of this data
		// area that has an open transaction with the class in update mode; otherwise the read is
		// plain.
		boolean forUpdate = current instanceof GOTDravedorSession && current.existsTransaction()
				&& ((GOTDravedorSession) current).isClassInUpdateMode(recordClass);
		return query(session -> {
			Query<?> query = prepare(session.createQuery(hql), null, startIndex, pageSize);
			// A pessimistic write lock holds the rows read for the rest of the transaction.
			if (forUpdate)
				query.setLockOptions(new LockOptions(LockMode.PESSIMISTIC_WRITE));
			List<T> list = (List<T>) query.list();
			// Each loaded record is registered so that DravedorRecord.update and delete will
			// accept it.
			if (forUpdate)
				for (T record : list)
					((GOTDravedorSession) current).enableRecordUpdateMode((DravedorRecord) record);
			return list;
		});
	}

	/**
	 * 执行原生SQL查询，每行结果为别名到值的Map，别名中的$表示.
	 */
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, ?> params, int startIndex,
			int pageSize) {
		return query(session -> toAliasMaps(prepare(session.createNativeQuery(sql), params, startIndex, pageSize)));
	}

	/**
	 * 设置查询参数（集合及数组为参数列表）及分页，pageSize不大于0时不分页
	 */
	static Query<?> prepare(Query<?> query, Map<String, ?> params, int startIndex, int pageSize) {
		// A null params map is treated as empty through params().
		for (Map.Entry<String, ?> param : params(params).entrySet()) {
			Object value = param.getValue();
			// Collections and arrays are bound as parameter lists, as needed for an in (:p)
			// clause.
			if (value instanceof Collection)
				query.setParameterList(param.getKey(), (Collection<?>) value);
			else if (value instanceof Object[])
				query.setParameterList(param.getKey(), (Object[]) value);
			else
				query.setParameter(param.getKey(), value);
		}
		// A pageSize of 0 or less returns every row and ignores startIndex; startIndex 20 with
		// pageSize 10 returns rows 21 to 30.
		if (pageSize > 0) {
			query.setFirstResult(startIndex);
			query.setMaxResults(pageSize);
		}
		return query;
	}

	private static Map<String, ?> params(Map<String, ?> params) {
		return params == null ? new LinkedHashMap<String, Object>() : params;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private static List<Map<String, Object>> toAliasMaps(Query<?> query) {
		// The transformer keys each row by column alias; the API is deprecated, which is why the
		// warning is suppressed.
		query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : (List<Map<String, Object>>) query.list()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : row.entrySet())
				map.put(entry.getKey().replace("$", "."), entry.getValue());
			result.add(map);
		}
		return result;
	}

	private static DravedorSession getCurrentSession() {
		DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		// A session of another data area is ignored, so a query never runs against a different
		// data area's database.
		return session != null && session.getDataArea().equals(DataAreaHelper.getCurrentDataArea()) ? session : null;
	}

	private static <R> R query(Function<Session, R> work) {
		DravedorSession current = getCurrentSession();
		// The caller's session is left open because its owner manages it.
		if (current != null)
			return work.apply(current.getSession());
		String dataArea = DataAreaHelper.getCurrentDataArea();
		DravedorHibernateSessionFactory sessionFactory = ObjectContainer
				.getInstance(DravedorHibernateSessionFactory.class, dataArea);
		if (sessionFactory == null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套%s没有Hibernate会话工厂，无法查询", dataArea));
		// The temporary session has none of the caller's transaction, and finally closes it even
		// when the work throws.
		Session session = sessionFactory.getSessionFactory().openSession();
		try {
			return work.apply(session);
		} finally {
			session.close();
		}
	}
}
