package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class GOT_Menu extends GOT_Entity {

    protected String label;                                 //Menu的名称
    protected boolean visible = true;                       //Menu是否显示
    protected List<MenuNode> menuNodes = new ArrayList<>(); //Menu中所有层级的菜单节点

    @Override
    public String getLabel() {
        return label;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * 按节点ID查找菜单节点，不存在时返回null
     */
    public MenuNode getMenuNode(String id) {
        for (MenuNode menuNode : menuNodes) {
            if (menuNode.getId().equals(id)) {
                return menuNode;
            }
        }
        return null;
    }

    /**
     * 按节点名称查找菜单节点，不存在时返回null
     */
    public MenuNode getMenuNodeByName(String name) {
        for (MenuNode menuNode : menuNodes) {
            if (menuNode.getName().equals(name)) {
                return menuNode;
            }
        }
        return null;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Menu;
    }

    /**
     * 菜单节点（MenuSub、MenuRefMenuItem等）
     */
    public static class MenuNode {

        protected String id;
        protected String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
