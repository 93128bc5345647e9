/*
 * Serves two form lookups. doLookup builds an HQL query over the table that a field's 1:N relation
 * points to and runs it, with paging, through FormDataSourceGroupResult. doRecordRestore
 * re-queries one data source group of a form for the given record ids. Bad input is reported as a
 * WARN-level ERPException.
 */
package dravedor.erp.gotmodel.form.formlookup;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroup;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.datasource.FormDataSources;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryHelper;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 画面字段的参照查询
 */
public class DravedorFormLookupHelper {

    /**
     * 参照字段fieldName（“表名.字段名”）的DataType所关联的表中的记录（该表全部字段去重后的值），按关联字段排序：
     * baseFilter为JSON对象条件{"字段":值}，queryObject不为空时筛选filterFieldName（缺省为关联字段）以其开头的记录
     */
    public static FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        // The table part is everything before the last dot, so "Sales.Order.CustId" splits into
        // table "Sales.Order" and field "CustId".
        if (fieldName == null || !fieldName.contains(".")) {
            throw new ERPException(ERPExceptionType.WARN, String.format("参照的字段应为“表名.字段名”：%s", fieldName));
        }
        GOT_Table table = QueryHelper.getTable(fieldName.substring(0, fieldName.lastIndexOf(".")));
        String field = fieldName.substring(fieldName.lastIndexOf(".") + 1);
        QueryHelper.getPropertyName(table, field);
        Relation1N relation = null;
        // The loop has no break, so when several relations match the child table and field, the
        // last one in the list is used.
        for (Relation1N item : QueryHelper.getRelations()) {
            if (item.getChildTable().equals(table.getId()) && item.getChildField().equals(field)) {
                relation = item;
            }
        }
        if (relation == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("字段【%s】没有关联的表", fieldName));
        }
        GOT_Table lookupTable = QueryHelper.getTable(relation.getParentTable());
        List<String> selects = new ArrayList<>();
        for (GOT_Table.TableField tableField : lookupTable.getTableFields()) {
            // Selects every field of the related table and aliases each one by its field name,
            // with dots turned into $ so the alias stays a single identifier.
            selects.add("t." + QueryHelper.getPropertyName(lookupTable, tableField.getName()) + " as " + tableField.getName().replace('.', '$'));
        }
        List<String> conditions = new ArrayList<>();
        Map<String, Object> params = new LinkedHashMap<>();
        QueryHelper.addFilter(baseFilter, lookupTable, "t", conditions, params);
        if (queryObject != null && StringUtils.isNotBlank(queryObject.toString())) {
            // Without a filterFieldName, the typed text filters on the relation's parent field.
            String filterField = filterFieldName == null ? relation.getParentField() : filterFieldName;
            // The parameter name is built from the current map size, so it comes after whatever
            // addFilter added, and the condition and the put use the same name (p2 after two base
            // parameters); the trailing % makes it a starts-with match.
            conditions.add("t." + QueryHelper.getPropertyName(lookupTable, filterField) + " like :p" + params.size());
            params.put("p" + params.size(), queryObject + "%");
        }
        QueryHqlObject hqlObject = new QueryHqlObject();
        // distinct collapses identical rows, and the result is ordered by the relation's parent
        // field.
        hqlObject.hql = "select distinct " + StringUtils.join(selects, ", ") + " from " + MappingUtils.getRecordClassName(lookupTable) + " t"
                + QueryHelper.where(conditions) + " order by t." + QueryHelper.getPropertyName(lookupTable, relation.getParentField());
        hqlObject.params = params;
        hqlObject.queryType = QueryType.Properties;
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        result.fillResultByExecuteQuery(hqlObject, dataPaging, startIndex, pageSize, fromFirst, true);
        return result;
    }

    /**
     * 从数据库重新读取画面数据源组的数据：recId为主数据源记录，linkRecId为所连接数据源组的记录
     */
    public static FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
        // A null formId fails here with the same message as an unknown one.
        if (arg.formId == null || ObjectContainer.getInstance(GOTManager.class).getForm(arg.formId) == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("Form【id=%s】不存在", arg.formId));
        }
        FormDataSources formDataSources = FormDataSources.create(arg.formId);
        // A form that yields no FormDataSources and an unknown group alias both report the missing
        // group.
        FormDataSourceGroup group = formDataSources == null ? null : formDataSources.groups.get(arg.groupAlias);
        if (group == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("Form【id=%s】没有数据源组【%s】", arg.formId, arg.groupAlias));
        }
        return group.executeQuery(arg.recId, arg.linkRecId);
    }

}
