package dravedor.erp.gotmodel.gotnode.dynamic.form;

/**
 * 动态定义的FormItem上挂载的方法
 */
public class FormItemMethod {

}
