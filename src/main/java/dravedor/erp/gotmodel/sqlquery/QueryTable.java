/*
 * Carries a client's view query as plain public fields that SQLQueryBuilder reads. A null or empty
 * fields or orderBy list takes the builder's defaults.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.io.Serializable;
import java.util.List;

/**
 * 通用视图的查询定义（由客户端发送）：一个GOT表的字段、条件及排序
 */
public class QueryTable implements Serializable {

    private static final long serialVersionUID = 1L;

    //GOT表的名称或ID
    public String table;
    //查询的字段，为空时为RecId及表的全部字段
    public List<String> fields;
    /**
     * Each range becomes one condition whose value is bound as a parameter; a null list adds no
     * condition.
     */
    public List<QueryRange> ranges;
    //排序的字段，字段后可加“ desc”，为空时按RecId排序
    public List<String> orderBy;

    /**
     * 查询条件：字段 运算符 值
     */
    public static class QueryRange implements Serializable {

        private static final long serialVersionUID = 1L;

        public String field;
        //=、<>、<、<=、>、>=或like
        public String operator;
        public Object value;
    }

}
