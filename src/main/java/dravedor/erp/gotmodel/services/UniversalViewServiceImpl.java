/*
 * Turns a QueryTable into SQL through SQLQueryBuilder. executeQuery runs the statement with its
 * parameters as a paged query that returns alias-keyed row maps; sqlPreview returns only the
 * statement text without running it.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.erp.gotmodel.sqlquery.SQLQueryBuilder;
import dravedor.erp.gotmodel.sqlquery.SQLQueryObject;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniversalViewServiceImpl implements UniversalViewService {

    @Override
    public List<Map<String, Object>> executeQuery(QueryTable queryTable, int startIndex, int pageSize) {
        SQLQueryObject queryObject = SQLQueryBuilder.createSQLQueryObject(queryTable);
        String sql = queryObject.getQueryStatement();
        Map queryParams = queryObject.getQueryParams();
        List<Map<String, Object>> dataResult = DAOHelper.sqlQueryToListAliasMap(sql, queryParams, startIndex, pageSize);
        // A null result from DAOHelper becomes an empty list, so callers can iterate without a
        // null check.
        if (dataResult == null) {
            dataResult = new ArrayList<>();
        }
        return dataResult;
    }

    @Override
    public String sqlPreview(QueryTable queryTable) {
        SQLQueryObject queryObject = SQLQueryBuilder.createSQLQueryObject(queryTable);
        return queryObject.getQueryStatement();
    }

}
