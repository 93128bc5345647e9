package dravedor.erp.gotmodel.form;

import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * 画面代理
 */
public interface DravedorFormProxy {

    /**
     * 是否支持该画面
     */
    public boolean supports(GOT_Form form);

}
