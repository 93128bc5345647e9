/*
 * Contract for a run-time menu node: the menu it goes into, its label, solution, node type and the
 * node it replaces.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinition;

/**
 * 菜单节点的动态定义
 */
public interface MenuNodeDefinition extends InnerNodeDefinition {

    String getMenuId();

    String getLabel();

    String getSolutionName();

    /**
     * 被当前节点替换的MenuRefMenuItem节点ID，不替换时为null
     */
    String getReplaceTo();

    MenuNodeType getMenuNodeType();
}
