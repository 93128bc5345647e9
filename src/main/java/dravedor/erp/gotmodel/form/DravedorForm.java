package dravedor.erp.gotmodel.form;

/**
 * 运行时的画面实例
 */
public class DravedorForm {

}
