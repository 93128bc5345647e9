/*
 * Serializable request for one group query, where a recId or linkRecId of 0 means no limit,
 * matching the arguments of executeQuery.
 */
package dravedor.erp.gotmodel.form.datasource;

import java.io.Serializable;

/**
 * 数据源组查询（或记录恢复）的请求参数
 */
public class FormDataSourceGroupArg implements Serializable {

    private static final long serialVersionUID = 1L;

    public String formId;
    //数据源组的别名，即主数据源的名称
    public String groupAlias;
    //主数据源记录的RecId，为0时不限
    public long recId;
    //所连接数据源组主数据源记录的RecId，为0时不限
    public long linkRecId;

}
