package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 数据源组的查询定义
 */
public class QueryTable implements Serializable {

    private static final long serialVersionUID = 1L;

}
