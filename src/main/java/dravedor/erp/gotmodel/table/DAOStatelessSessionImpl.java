package dravedor.erp.gotmodel.table;

import java.util.List;
import java.util.Map;

/**
 * 基于Hibernate StatelessSession的账套数据访问对象
 * 
 */
public class DAOStatelessSessionImpl implements DAO {
	private String dataArea;

	public DAOStatelessSessionImpl(String dataArea) {
		this.dataArea = dataArea;
	}

	@Override
	public List<?> getList(String hql, Map<String, ?> params, int startIndex, int pageSize) {
		throw new UnsupportedOperationException("see issue: J15");
	}
}
