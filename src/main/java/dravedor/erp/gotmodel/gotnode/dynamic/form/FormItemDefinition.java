/*
 * Contract for a form item defined at run time, giving its form, solution, item type, methods and
 * nested child item definitions.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinition;

import java.util.List;

/**
 * FormItem的动态定义
 */
public interface FormItemDefinition extends InnerNodeDefinition {

	List<FormItemDefinition> getChildFormItemDefinitions();

	String getFormId();

	List<FormItemMethod> getFormItemMethods();

	String getSolutionName();

	FormItemType getFormItemType();

}
