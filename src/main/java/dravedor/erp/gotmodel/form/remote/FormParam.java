/*
 * Serializable holder for parameters from a calling form; it declares no data fields.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 调用方画面的参数
 */
public class FormParam implements Serializable {

    private static final long serialVersionUID = 1L;

}
