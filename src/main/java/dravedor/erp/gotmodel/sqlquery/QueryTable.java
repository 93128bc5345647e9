package dravedor.erp.gotmodel.sqlquery;

import java.io.Serializable;

/**
 * 通用视图的查询定义（由客户端发送）
 */
public class QueryTable implements Serializable {

    private static final long serialVersionUID = 1L;

}
