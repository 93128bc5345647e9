/*
 * Runs a report defined in GOT XML as a single HQL query and returns the result as JSON.
 * callReport finds the report by the argument's name, parses its XML, and resolves the data table.
 * Each ReportField becomes a select item: plain fields also become group-by and order-by columns,
 * and fields with a valid Aggregate become aggregate functions. The JSON filter becomes where
 * conditions through QueryHelper, and DAOHelper runs the query.
 */
package dravedor.erp.gotmodel.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Report;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryHelper;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 报表调用：GOT报表的Table属性为数据的表，ReportFields下每个ReportField（名称为表字段）为一列，
 * 其Aggregate属性为Sum、Count、Max、Min或Avg时按其余的列分组汇总
 */
public class DravedorReport {

    /**
     * Allowed Aggregate values, matched case-sensitively and lowercased into the HQL function, so
     * Sum becomes sum(...).
     */
    private static final List<String> AGGREGATES = Arrays.asList("Sum", "Count", "Max", "Min", "Avg");

    /**
     * 在当前账套中按条件（JSON对象{"字段":值}）计算报表，返回JSON：name、label、columns及rows
     */
    @SuppressWarnings("unchecked")
    public static String callReport(String strCondition, CommandArg arg) {
        // A null argument, a null name and an unknown report all end in the same WARN.
        GOT_Report report = arg == null || arg.name == null ? null : ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Report.class, arg.name);
        if (report == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("报表【%s】不存在", arg == null ? null : arg.name));
        }
        Element root;
        try {
            root = DocumentHelper.parseText(report.getEntityXml()).getRootElement();
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("报表【%s】的XML错误", report.getName()), e);
        }
        Element tableProperty = GOTHelper.getProperty(root, "Table");
        // The table is referenced by entity ID in the refentityid attribute. When the property is
        // missing, null is passed to QueryHelper.getTable.
        GOT_Table table = QueryHelper.getTable(tableProperty == null ? null : tableProperty.attributeValue("refentityid"));
        List<String> columns = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        Element reportFields = root.element("ReportFields");
        for (Element fieldElement : reportFields == null ? new ArrayList<Element>() : (List<Element>) reportFields.elements("ReportField")) {
            String name = fieldElement.attributeValue("name");
            // Each field name must exist on the table, otherwise QueryHelper throws before any
            // query is built.
            String property = "t." + QueryHelper.getPropertyName(table, name);
            Element aggregateProperty = GOTHelper.getProperty(fieldElement, "Aggregate");
            String aggregate = aggregateProperty == null ? null : StringUtils.trimToNull(aggregateProperty.elementText("Value"));
            if (aggregate == null) {
                // Dots become $ in the alias, so Cust.Name is selected as Cust$Name.
                selects.add(property + " as " + name.replace('.', '$'));
                groups.add(property);
            } else if (AGGREGATES.contains(aggregate)) {
                selects.add(aggregate.toLowerCase() + "(" + property + ") as " + name.replace('.', '$'));
            } else {
                throw new ERPException(ERPExceptionType.WARN, String.format("报表【%s】字段【%s】的汇总方式【%s】无效", report.getName(), name, aggregate));
            }
            columns.add(name);
        }
        if (columns.isEmpty()) {
            throw new ERPException(ERPExceptionType.WARN, String.format("报表【%s】没有字段", report.getName()));
        }
        List<String> conditions = new ArrayList<>();
        Map<String, Object> params = new LinkedHashMap<>();
        QueryHelper.addFilter(strCondition, table, "t", conditions, params);
        StringBuilder hql = new StringBuilder("select ").append(StringUtils.join(selects, ", ")).append(" from ")
                .append(MappingUtils.getRecordClassName(table)).append(" t").append(QueryHelper.where(conditions));
        if (!groups.isEmpty()) {
            // A group by is added only when some column is aggregated. For example, two plain
            // fields and one Sum group on the two plain fields. With only plain fields, the raw
            // rows are listed.
            if (groups.size() < columns.size()) {
                hql.append(" group by ").append(StringUtils.join(groups, ", "));
            }
            // Rows are ordered by the plain columns whenever any exist. A report with only
            // aggregates gets no order by.
            hql.append(" order by ").append(StringUtils.join(groups, ", "));
        }
        // The true flag keeps insertion order, so the keys come out as name, label, columns, rows.
        JSONObject result = new JSONObject(true);
        result.put("name", report.getName());
        result.put("label", report.getLabel());
        result.put("columns", columns);
        result.put("rows", DAOHelper.getPropertiesListAliasMap(hql.toString(), params, 0, 0));
        // WriteMapNullValue writes null cells as explicit nulls instead of dropping their keys.
        return JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
    }

}
