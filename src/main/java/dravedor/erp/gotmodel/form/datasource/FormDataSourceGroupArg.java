package dravedor.erp.gotmodel.form.datasource;

import java.io.Serializable;

/**
 * 数据源组查询（或记录恢复）的请求参数
 */
public class FormDataSourceGroupArg implements Serializable {

    private static final long serialVersionUID = 1L;

}
