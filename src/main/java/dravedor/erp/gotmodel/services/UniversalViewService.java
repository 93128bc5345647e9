/*
 * Declares running a client-sent QueryTable as a page of rows, each a map, and previewing the SQL
 * it produces.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.sqlquery.QueryTable;

import java.util.List;
import java.util.Map;

/**
 * 通用视图的服务接口
 */
public interface UniversalViewService {

    public List<Map<String, Object>> executeQuery(QueryTable queryTable, int startIndex, int pageSize);

    /**
     * 预览生成的SQL
     */
    public String sqlPreview(QueryTable queryTable);

}
