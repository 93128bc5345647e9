/*
 * Contract for the in-memory rows of temporary form data sources: query them with optional paging,
 * delete the rows that match a predicate, and append rows.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 临时数据源的数据管理，每行数据为字段名（首字母小写）到值的Map
 */
public interface TemporaryDataManager {

    /**
     * Returns the matching rows as a group result; when dataPaging is set, only pageSize rows from
     * startIndex onward are included.
     */
    public FormDataSourceGroupResult executeQuery(
            GOT_Form.FormDataSourceRoot formDataSource,
            QueryTable queryTable,
            boolean dataPaging,
            int startIndex,
            int pageSize,
            boolean fromFirst);

    /**
     * 删除满足条件的行
     */
    public void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> predicate);

    public void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList);

}
