package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * 子菜单节点动态定义的构建器，在应用或应用插件初始化时向app层的Menu注入子菜单：
 * new MenuSubDefinitionBuilder(menuId, name).setLabel(label).setLocation(parentId, prevSiblingId).register()
 */
public class MenuSubDefinitionBuilder extends MenuNodeDefinitionBuilder<MenuSubDefinition, MenuSubDefinitionBuilder> {

    /**
     * @param menuId 菜单的ID
     * @param menuNodeName 菜单项名称，必须确保同一个目标菜单中唯一
     */
    public MenuSubDefinitionBuilder(String menuId, String menuNodeName) {
        super(menuId, menuNodeName);
    }
}
