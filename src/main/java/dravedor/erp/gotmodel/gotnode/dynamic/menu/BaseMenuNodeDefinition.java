/*
 * Holds the state shared by dynamically injected menu item definitions: the menu ID is stored as
 * the entity ID in the parent definition, and every item starts with a null Label and a Visible
 * value of "true". The owning solution, parent, previous sibling and replaced item can only be set
 * through package-private methods, which the builder in this package calls.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;

/**
 * 菜单项的动态定义描述，使用{@link MenuNodeDefinitionBuilder}类实例化。
 */
abstract class BaseMenuNodeDefinition extends InnerNodeDefinitionImpl implements MenuNodeDefinition {

    /**
     * The solution that injected the item, which the builder finds from the call stack; it stays
     * null until setSolutionName runs.
     */
    private String solutionName;
    /**
     * The ID of the existing menu item this one replaces; it stays null unless the builder found
     * that item in the menu.
     */
    private String replaceTo;

    /**
     * 构造函数
     * @param menuId 菜单ID
     * @param innerId 菜单项ID，需要对应菜单项的唯一标识，序列化时作为节点ID
     * @param name 菜单项名称，必须确保同一个菜单中唯一，注意：此处并非“菜单名称”
     */
    public BaseMenuNodeDefinition(String menuId, String innerId, String name) {
        super(menuId, innerId, name);

        addProperty("Label", null);
        addProperty("Visible", "true");
    }

    @Override
    public String getMenuId() {
        return getEntityId();
    }

    @Override
    public String getLabel() {
        return getProperty("Label").getValue();
    }

    @Override
    public String getSolutionName() {
        return solutionName;
    }

    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    void assignParent(String menuNodeId) {
        setParentId(menuNodeId);
    }

    void assignPrevSibling(String menuNodeId) {
        setPrevSiblingId(menuNodeId);
    }

    @Override
    public String getReplaceTo() {
        return replaceTo;
    }

    /**
     * 设置节点的替换节点ID
     * @param menuRefMenuItemId 被替换的菜单项ID，即自定义数据表中对应字段MenuRefMenuItem的值
     */
    void setReplaceTo(String menuRefMenuItemId) {
        this.replaceTo = menuRefMenuItemId;
    }
}
