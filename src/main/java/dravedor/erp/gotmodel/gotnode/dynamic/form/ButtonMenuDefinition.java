/*
 * Form item for a button menu that holds plain buttons and menu-item buttons as children. Like a
 * button group, it reports its children's methods rather than its own.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;

import java.util.ArrayList;
import java.util.List;

public class ButtonMenuDefinition extends BaseFormItemDefinition {

	ButtonMenuDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
		// A menu starts with Query authority, with auto-save and multi-select turned on; the
		// shortcut, data source and display style start unset.
		addProperty("ShortCut", null);
		addProperty("AutoSaveRecord", "true");
		addProperty("AllowMultiSelect", "true");
		addProperty("DataSource", null);
		addProperty("AuthorityLevel", "Query");
		addProperty("HasIcon", "false");
		addProperty("DisplayStyle", null);
}
	
	@Override
	public FormItemType getFormItemType() {
		return FormItemType.ButtonMenu;
	}
	
	public ButtonMenuDefinition addButtonDefinition(ButtonDefinition buttonDefinition) {
		addChildFormItemDefinition(buttonDefinition);
		return this;
	}
	
	public ButtonMenuDefinition addMenuItemButtonDefinition(MenuItemButtonDefinition menuItemButtonDefinition) {
		addChildFormItemDefinition(menuItemButtonDefinition);
		return this;
	}

	
	// Collects the methods of all child items
	@Override
    public List<FormItemMethod> getFormItemMethods(){
        // A new list is made on each call, so changing it does not affect the children. A menu
        // with no children returns an empty list.
        List formItemMethods = new ArrayList();
        getChildFormItemDefinitions().forEach(definition ->{
            formItemMethods.addAll(definition.getFormItemMethods());
        });
        return formItemMethods;
    }

	
}
