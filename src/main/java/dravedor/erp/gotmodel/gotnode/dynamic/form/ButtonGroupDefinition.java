/*
 * Form item for a group of buttons. It accepts plain buttons, menu-item buttons and button menus
 * as children, and each adder returns this so calls can be chained. Its method list is built from
 * its children instead of from methods added to the group itself.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

import java.util.ArrayList;
import java.util.List;

public class ButtonGroupDefinition extends BaseFormItemDefinition {

	ButtonGroupDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
		// The group starts with a vertical layout and no data source, on top of the base display
		// properties.
		addProperty("DataSource", null);
		addProperty("Layout", "vertical");
	}

	@Override
	public FormItemType getFormItemType() {
		return FormItemType.ButtonGroup;
	}
	
	public ButtonGroupDefinition addButtonDefinition(ButtonDefinition buttonDefinition) {
		addChildFormItemDefinition(buttonDefinition);
		return this;
	}

	public ButtonGroupDefinition addMenuItemButtonDefinition(MenuItemButtonDefinition menuItemButtonDefinition) {
		addChildFormItemDefinition(menuItemButtonDefinition);
		return this;
	}
	

	public ButtonGroupDefinition addButtonMenuDefinition(ButtonMenuDefinition buttonMenuDefinition) {
		addChildFormItemDefinition(buttonMenuDefinition);
		return this;
	}
	
	// Collects the methods of all child items
	@Override
    public List<FormItemMethod> getFormItemMethods(){
        // A new list is built on each call. A child button menu adds its own children's methods,
        // so nested methods are collected too.
        List formItemMethods = new ArrayList();
        getChildFormItemDefinitions().forEach(definition ->{
            formItemMethods.addAll(definition.getFormItemMethods());
        });
        return formItemMethods;
    }
}
