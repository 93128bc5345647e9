package dravedor.erp.gotmodel.table;

import java.util.List;
import java.util.Map;

/**
 * 在当前账套中执行HQL及原生SQL查询
 * 
 */
public class DAOHelper {
	/**
	 * 管理员设置的查询数据上限
	 */
	public static int getMaxListSize() {
		throw new UnsupportedOperationException("see issue: J15");
	}

	/**
	 * 执行HQL查询，返回查询的属性值
	 */
	public static List<?> getPropertiesList(String hql, Map<String, ?> params) {
		throw new UnsupportedOperationException("see issue: J15");
	}

	/**
	 * 执行HQL查询，每行结果为别名到值的Map
	 */
	public static List<?> getPropertiesListAliasMap(String hql, Map<String, ?> params, int startIndex, int pageSize) {
		throw new UnsupportedOperationException("see issue: J15");
	}

	/**
	 * 执行HQL查询，返回记录
	 */
	public static <T> List<T> getRecordList(Class<T> recordClass, String hql, int startIndex, int pageSize) {
		throw new UnsupportedOperationException("see issue: J15");
	}

	/**
	 * 执行原生SQL查询，每行结果为别名到值的Map
	 */
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, ?> params, int startIndex,
			int pageSize) {
		throw new UnsupportedOperationException("see issue: J15");
	}
}
