/*
 * Defines a submenu item, which adds an Icon property (null at first) to the common Label and
 * Visible properties and keeps a list of child definitions.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 子菜单类型的菜单项动态定义描述。
 */
public class MenuSubDefinition extends BaseMenuNodeDefinition {

    private List<MenuNodeDefinition> childDefinitions;

    /**
     * 构造函数
     * @param menuId 菜单ID
     * @param innerId 菜单项ID，需要对应菜单项的唯一标识，序列化时作为节点ID
     * @param name 菜单项名称，必须确保同一个菜单中唯一，注意：此处并非“菜单名称”
     */
    public MenuSubDefinition(String menuId, String innerId, String name) {
        super(menuId, innerId, name);

        childDefinitions = new ArrayList<>();

        addProperty("Icon", null);
    }

    @Override
    public MenuNodeType getMenuNodeType() {
        return MenuNodeType.MenuSub;
    }

    public List<? extends MenuNodeDefinition> getChildMenuNodeDefinitions() {
        // Callers get a read-only view, so the child list cannot be changed through this getter.
        return Collections.unmodifiableList(childDefinitions);
    }
}
