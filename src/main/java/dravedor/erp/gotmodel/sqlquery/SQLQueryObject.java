/*
 * Holds a generated SQL statement and its named parameter values as built by SQLQueryBuilder; the
 * constructor stores the map reference as given.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.util.Map;

/**
 * 生成的SQL语句及其参数
 */
public class SQLQueryObject {

    private String queryStatement;
    private Map<String, Object> queryParams;

    public SQLQueryObject(String queryStatement, Map<String, Object> queryParams) {
        this.queryStatement = queryStatement;
        this.queryParams = queryParams;
    }

    public String getQueryStatement() {
        return this.queryStatement;
    }

    public Map<String, Object> getQueryParams() {
        return this.queryParams;
    }

}
