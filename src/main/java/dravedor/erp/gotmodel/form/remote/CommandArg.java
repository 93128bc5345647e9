/*
 * Holds the argument a client passes with a command call, as a serializable object.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 客户端命令调用的参数
 */
public class CommandArg implements Serializable {

    private static final long serialVersionUID = 1L;

    //命令所作用的实体名称，如报表名称
    public String name;

}
