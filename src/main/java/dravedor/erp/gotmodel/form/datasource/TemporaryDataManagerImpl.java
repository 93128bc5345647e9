/*
 * Keeps temporary rows in memory for each root data source node and answers queries over them with
 * equality conditions and paging. Every public method is synchronized on the instance, which
 * guards the shared HashMap and its row lists. Rows are copied when they are stored and again when
 * they are returned, so callers never hold a stored map.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * 临时数据源的数据保存在内存中，按GOT画面的数据源节点区分；没有recId的行追加时取临时RecId
 */
public class TemporaryDataManagerImpl implements TemporaryDataManager {

    /**
     * getData creates each node's list on first use, so querying a node that has no rows yet gives
     * an empty result instead of failing.
     */
    private final Map<GOT_Form.FormDataSourceRoot, List<Map<String, Object>>> dataMap = new HashMap<>();

    @Override
    public synchronized FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : getData(formDataSource)) {
            if (matches(row, queryTable)) {
                rows.add(new LinkedHashMap<>(row));
            }
        }
        int counts = rows.size();
        if (dataPaging) {
            // Example: with 25 matching rows and pageSize 10, the marker sets startIndex to 15, so
            // the page holds rows 15 to 24.
            if (startIndex == -999999) {
                //最后一页
                startIndex = Math.max(counts - pageSize, 0);
            }
            // Both ends are clamped to the row count, so a start past the end gives an empty page;
            // any other startIndex must be non-negative, because subList rejects a negative start.
            // With 25 rows, start 20 and size 10, the page holds rows 20 to 24.
            rows = rows.subList(Math.min(startIndex, counts), Math.min(startIndex + pageSize, counts));
        }
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        result.groupAlias = formDataSource.getName();
        // Copying the subList view detaches the page from the filtered list it was cut from.
        result.setResult(new ArrayList<>(rows));
        // maxCounts is the number of matches before paging.
        result.maxCounts = counts;
        result.startIndex = dataPaging ? startIndex : 0;
        return result;
    }

    @Override
    public synchronized void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> predicate) {
        getData(formDataSource).removeIf(predicate);
    }

    @Override
    public synchronized void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList) {
        String recIdKey = StringHelper.lowerFirst("RecId");
        for (Map<String, Object> data : dataList) {
            Map<String, Object> row = new LinkedHashMap<>(data);
            // Rows with no recId, or a null one, get the next temporary id; rows that bring their
            // own keep it, even when it repeats.
            if (row.get(recIdKey) == null) {
                row.put(recIdKey, ObjectContainer.getInstance(RecIdManagerForTmp.class).getNextRecId());
            }
            getData(formDataSource).add(row);
        }
    }

    private List<Map<String, Object>> getData(GOT_Form.FormDataSourceRoot formDataSource) {
        return dataMap.computeIfAbsent(formDataSource, key -> new ArrayList<>());
    }

    //行满足查询定义的全部条件（字段名首字母小写为行的键，数值按大小比较）
    private static boolean matches(Map<String, Object> row, QueryTable queryTable) {
        // A null query places no condition on the rows.
        if (queryTable == null) {
            return true;
        }
        for (QueryTable.Range range : queryTable.ranges) {
            // The condition field is read with its first letter lowered to match the row keys; for
            // example CustId reads the key custId.
            Object value = row.get(StringHelper.lowerFirst(range.field));
            // Two numbers are compared by value through BigDecimal, so Integer 5 equals Long 5 and
            // 1.0 equals 1; any other pair uses Objects.equals, so a null condition value matches
            // a missing field.
            boolean equal = value instanceof Number && range.value instanceof Number
                    ? new BigDecimal(value.toString()).compareTo(new BigDecimal(range.value.toString())) == 0
                    : Objects.equals(value, range.value);
            if (!equal) {
                return false;
            }
        }
        return true;
    }

}
