/*
 * Serializable holder for an HQL string, its named parameters and the kind of result wanted.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;
import java.util.Map;

/**
 * HQL查询对象
 */
public class QueryHqlObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public String hql;
    public Map<String, Object> params;
    public QueryType queryType;

}
