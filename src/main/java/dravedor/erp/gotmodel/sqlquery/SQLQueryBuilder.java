/*
 * Turns a QueryTable into a native SQL select with named parameters, resolved against the GOT
 * table. createSQLQueryObject maps every field through getColumn to a t-prefixed column and
 * aliases it with the dialect's quotes. It checks each operator against a fixed list and each
 * order term's direction, and stores condition values in insertion order as p0, p1 and so on.
 * getDialect needs a Hibernate session factory for the current data area and throws an ERROR
 * otherwise.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * 根据QueryTable生成SQL：列为表字段的数据库列（别名为字段名），条件的值为参数
 */
public class SQLQueryBuilder {

    /**
     * This is a lower-case whitelist; operators are trimmed and lowered before the check, so "LIKE
     * " passes while "in" throws WARN.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "like");

    public static SQLQueryObject createSQLQueryObject(QueryTable queryTable) {
        GOT_Table table = QueryHelper.getTable(queryTable.table);
        Dialect dialect = getDialect();
        // A null or empty field list falls back to every field name QueryHelper gives for the
        // table.
        List<String> fields = queryTable.fields == null || queryTable.fields.isEmpty() ? QueryHelper.getFieldNames(table) : queryTable.fields;
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            // The quoted alias keeps the field's case, so field Name comes back as key "Name"
            // rather than one folded by the database.
            columns.add(getColumn(table, field) + " as " + dialect.openQuote() + field + dialect.closeQuote());
        }
        StringBuilder sql = new StringBuilder("select ").append(StringUtils.join(columns, ", "))
                .append(" from ").append(table.getName().replace('.', '_')).append(" t");
        Map<String, Object> params = new LinkedHashMap<>();
        List<String> conditions = new ArrayList<>();
        if (queryTable.ranges != null) {
            for (QueryTable.QueryRange range : queryTable.ranges) {
                // A missing operator means equality.
                String operator = range.operator == null ? "=" : range.operator.trim().toLowerCase();
                if (!OPERATORS.contains(operator)) {
                    throw new ERPException(ERPExceptionType.WARN, String.format("查询条件的运算符【%s】无效", range.operator));
                }
                // The name is taken from the map size before the put, so three ranges get p0, p1
                // and p2; values never enter the SQL text.
                String param = "p" + params.size();
                conditions.add(getColumn(table, range.field) + " " + operator + " :" + param);
                params.put(param, range.value);
            }
        }
        sql.append(QueryHelper.where(conditions));
        List<String> orders = new ArrayList<>();
        // With no order terms the query orders by RecId, resolved through getColumn like any other
        // field.
        for (String order : queryTable.orderBy == null || queryTable.orderBy.isEmpty() ? Arrays.asList("RecId") : queryTable.orderBy) {
            String[] parts = order.trim().split("\\s+");
            // Terms split on whitespace: "name desc" gives two parts and passes, "name" gives one,
            // while "name desc x" (three parts) and "name down" throw.
            if (parts.length > 2 || (parts.length == 2 && !parts[1].equalsIgnoreCase("asc") && !parts[1].equalsIgnoreCase("desc"))) {
                throw new ERPException(ERPExceptionType.WARN, String.format("排序【%s】无效", order));
            }
            // The direction is lowered, e.g. "DESC" becomes " desc"; the field goes through
            // getColumn like the selected columns.
            orders.add(getColumn(table, parts[0]) + (parts.length == 2 ? " " + parts[1].toLowerCase() : ""));
        }
        sql.append(" order by ").append(StringUtils.join(orders, ", "));
        return new SQLQueryObject(sql.toString(), params);
    }

    //字段的数据库列，与Hibernate映射的列相同（属性名中的$为_）
    private static String getColumn(GOT_Table table, String field) {
        // Takes QueryHelper's property name and turns $ into _, e.g. property a$b gives t.a_b.
        return "t." + QueryHelper.getPropertyName(table, field).replace('$', '_');
    }

    //当前账套数据库的方言，用于给别名加引号以保留字段名的大小写
    private static Dialect getDialect() {
        String dataArea = DataAreaHelper.getCurrentDataArea();
        DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea);
        if (sessionFactory == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("账套%s没有Hibernate会话工厂，无法查询", dataArea));
        }
        // The cast to SessionFactoryImplementor is what exposes the JDBC services holding the
        // dialect.
        return ((SessionFactoryImplementor) sessionFactory.getSessionFactory()).getJdbcServices().getDialect();
    }

}
