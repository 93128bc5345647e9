/*
 * Static helpers for building HQL over GOT tables. They find a table, map field names to record
 * property names, build a 1:N join condition between two tables, and turn a JSON filter into
 * equality conditions with named parameters. Conditions go into a list the caller owns and are
 * joined by where. An unknown table, field or relation raises a WARN ERPException.
 */
package dravedor.erp.gotmodel.query;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 按GOT表拼写查询：表、字段对应的记录属性、表之间的关系及JSON条件
 */
public class QueryHelper {

    /**
     * 按名称或ID查找表，不存在时提示
     */
    public static GOT_Table getTable(String nameOrId) {
        GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
        // Tries the name first, then the ID. A null argument skips the name lookup but still tries
        // the ID.
        GOT_Table table = nameOrId == null ? null : manager.getEntityByName(GOT_Table.class, nameOrId);
        if (table == null) {
            table = manager.getTable(nameOrId);
        }
        if (table == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】不存在", nameOrId));
        }
        return table;
    }

    /**
     * 表字段（RecId为主键）的记录属性名，见MappingUtils.getPropertyName；字段不存在时提示
     */
    public static String getPropertyName(GOT_Table table, String fieldName) {
        // RecId is handled before the field scan and always maps to recId.
        if ("RecId".equals(fieldName)) {
            return "recId";
        }
        // The name match is case-sensitive. The field only has to exist, because the property name
        // is built from the name itself.
        for (GOT_Table.TableField field : table.getTableFields()) {
            if (field.getName().equals(fieldName)) {
                return MappingUtils.getPropertyName(fieldName);
            }
        }
        throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】没有字段【%s】", table.getName(), fieldName));
    }

    /**
     * 表的全部字段名，RecId在前
     */
    public static List<String> getFieldNames(GOT_Table table) {
        List<String> names = new ArrayList<>();
        names.add("RecId");
        for (GOT_Table.TableField field : table.getTableFields()) {
            names.add(field.getName());
        }
        return names;
    }

    /**
     * GOT模型中表之间的全部1:N关系
     */
    @SuppressWarnings("unchecked")
    public static List<Relation1N> getRelations() {
        // Read from the global cache under the GOTManager and Relation1N keys and cast to a list.
        return (List<Relation1N>) CacheHelper.getGlobalCache(GOTManager.class, Relation1N.class);
    }

    /**
     * 两个表（别名alias、otherAlias）之间按1:N关系（任一方向）的HQL连接条件，没有关系时提示
     */
    public static String getRelationCondition(GOT_Table table, String alias, GOT_Table otherTable, String otherAlias) {
        // Relations are tried in cache order, and the first match in either direction wins. The
        // left side of the result always belongs to table and alias. So when table is the child,
        // the child field goes on the left.
        for (Relation1N relation : getRelations()) {
            if (relation.getParentTable().equals(table.getId()) && relation.getChildTable().equals(otherTable.getId())) {
                return alias + "." + getPropertyName(table, relation.getParentField()) + " = " + otherAlias + "." + getPropertyName(otherTable, relation.getChildField());
            }
            if (relation.getChildTable().equals(table.getId()) && relation.getParentTable().equals(otherTable.getId())) {
                return alias + "." + getPropertyName(table, relation.getChildField()) + " = " + otherAlias + "." + getPropertyName(otherTable, relation.getParentField());
            }
        }
        throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】与表【%s】之间没有关系", table.getName(), otherTable.getName()));
    }

    /**
     * 把JSON对象条件{"字段":值,...}逐项加为“alias.属性 = :参数”，参数名为p加序号
     */
    public static void addFilter(String filter, GOT_Table table, String alias, List<String> conditions, Map<String, Object> params) {
        if (StringUtils.isBlank(filter)) {
            return;
        }
        for (Map.Entry<String, Object> entry : JSON.parseObject(filter).entrySet()) {
            // Names come from the map's current size. For example, if params already holds p0 and
            // p1, the next entry becomes p2, so sharing one map across calls keeps the names
            // distinct.
            String param = "p" + params.size();
            conditions.add(alias + "." + getPropertyName(table, entry.getKey()) + " = :" + param);
            params.put(param, entry.getValue());
        }
    }

    /**
     * 条件为空时为空串，否则为“ where 条件1 and 条件2...”
     */
    public static String where(List<String> conditions) {
        // For example, [a = :p0, b = :p1] gives " where a = :p0 and b = :p1", with a leading space
        // so it can follow the from clause directly.
        return conditions.isEmpty() ? "" : " where " + StringUtils.join(conditions, " and ");
    }
}
