/*
 * Form item definition for a button: it passes the form ID, item ID and item name to the base and
 * reports the type Button.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

public class ButtonDefinition extends BaseFormItemDefinition {

	ButtonDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
	}

	@Override
	public FormItemType getFormItemType() {
		return FormItemType.Button;
	}
}
