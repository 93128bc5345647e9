/*
 * Shared base for form item definitions. Each item belongs to a form whose id is stored as the
 * entity id, and it carries default display properties, child items, its own methods and a
 * solution name. Children are attached through addChildFormItemDefinition, which links each child
 * back to this item as its parent. Package-private setters let other classes in this package set
 * the solution name, the parent and the sibling order.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

abstract class BaseFormItemDefinition extends InnerNodeDefinitionImpl implements FormItemDefinition {

	protected List<FormItemDefinition> childFormItemDefinitions = new ArrayList<>();
	private List<FormItemMethod> formItemMethods = new ArrayList<>();
	private String solutionName;

	protected BaseFormItemDefinition(String formId, String formItemId, String formItemName) {
		super(formId, formItemId, formItemName);
		// Entries with null values are still created so that getProperty finds them. Subclass
		// constructors add type-specific properties after this runs, and adding an existing name
		// replaces it.
		addProperty("Width", null);
		addProperty("Height", null);
		addProperty("Label", null);
		addProperty("AllowEdit", "true");
		addProperty("Visible", "true");
		addProperty("PlaceHolder", "false");
		addProperty("SkipTab", "false");
	}
	
	@Override
	public List<FormItemDefinition> getChildFormItemDefinitions() {
		return Collections.unmodifiableList(childFormItemDefinitions);
	}
	
	@Override
	public String getFormId() {
		return getEntityId();
	}

	protected void addChildFormItemDefinition(BaseFormItemDefinition formItemDefinition) {
		Objects.requireNonNull(formItemDefinition, "Child FormItemDefinition不允许为空");
		childFormItemDefinitions.add(formItemDefinition);
		formItemDefinition.setParentId(getId());
		// Attaching a child clears its previous-sibling link, so setPrevSiblingFormItemId must be
		// called after attaching if the order matters.
		formItemDefinition.setPrevSiblingId(null);
	}
	
	
	@Override
	public List<FormItemMethod> getFormItemMethods() {
		return Collections.unmodifiableList(formItemMethods);
	}

	void addFormItemMethod(FormItemMethod formItemMethod) {
		formItemMethods.add(formItemMethod);
	}

	@Override
	public final String getSolutionName() {
		return solutionName;
	}
	
	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	
	void setParentFormItemId(String parentFormItemId) {
		setParentId(parentFormItemId);
	}


	void setPrevSiblingFormItemId(String prevSiblingFormItemId) {
		setPrevSiblingId(prevSiblingFormItemId);
	}


}
