/*
 * The single constant, MenuSub, becomes the element name in menu XML.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * 动态菜单节点的类型，与Menu XML中的节点名称一致
 */
public enum MenuNodeType {
    MenuSub
}
