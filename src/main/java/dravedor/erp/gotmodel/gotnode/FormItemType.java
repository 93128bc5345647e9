/*
 * Lists the four kinds of form item, from plain buttons to button groups.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * Form中FormItem的类型
 */
public enum FormItemType {
    Button,
    MenuItemButton,
    ButtonMenu,
    ButtonGroup
}
