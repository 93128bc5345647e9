/*
 * Empty Serializable base class extended by DialogField and DialogFieldGroup.
 */
package dravedor.erp.gotmodel.form.dialog;

import java.io.Serializable;

public class DialogItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
