/*
 * Serializable description, using public fields, of a query over one group of data sources: its
 * sources, a main source in another group to link to, and equality ranges on source fields.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据源组的查询定义：组中的数据源（第一个为主数据源）、所连接数据源组的主数据源及查询条件
 */
public class QueryTable implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Source> sources = new ArrayList<>();
    //所连接的数据源组的主数据源，连接条件为两表之间的关系
    public Source linkSource;
    public List<Range> ranges = new ArrayList<>();

    /**
     * 查询中的一个数据源
     */
    public static class Source implements Serializable {

        private static final long serialVersionUID = 1L;

        public String alias;
        public String tableId;
        //OuterJoin为左外连接，其他为内连接
        public String joinType;
        //与所连接数据源之间的HQL连接条件，主数据源为null
        public String joinCondition;
    }

    /**
     * 查询条件：数据源alias的字段field等于value
     */
    public static class Range implements Serializable {

        private static final long serialVersionUID = 1L;

        public String alias;
        public String field;
        public Object value;

        /**
         * Sets all three fields. Source has only the default constructor, so its fields are
         * assigned directly.
         */
        public Range(String alias, String field, Object value) {
            this.alias = alias;
            this.field = field;
            this.value = value;
        }
    }

}
