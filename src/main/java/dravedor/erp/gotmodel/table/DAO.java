package dravedor.erp.gotmodel.table;

import java.util.List;
import java.util.Map;

/**
 * 账套的数据访问对象，每个账套一个
 * 
 */
public interface DAO {
	/**
	 * 执行HQL查询，返回从startIndex开始的至多pageSize条结果
	 */
	List<?> getList(String hql, Map<String, ?> params, int startIndex, int pageSize);
}
