package dravedor.erp.gotmodel.sqlquery;

/**
 * 根据QueryTable生成SQL
 */
public class SQLQueryBuilder {

    public static SQLQueryObject createSQLQueryObject(QueryTable queryTable) {
        throw new UnsupportedOperationException("see issue: J16");
    }

}
