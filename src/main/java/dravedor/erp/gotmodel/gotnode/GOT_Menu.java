/*
 * Model node for a Menu whose XML, when read, includes menu nodes registered at run time.
 * getEntityXml gets this menu's definitions from the MenuRegistry in the ObjectContainer, builds
 * an element for each, and places it in the parsed stored XML. The stored entityXml field is never
 * changed, so the merged text is rebuilt on every call.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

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
     * 实体XML，包含运行时注册到MenuRegistry的菜单节点：
     * 节点放在父节点（为空时为Menu）中前置兄弟节点之后（无前置兄弟时在最前），或替换指定的MenuRefMenuItem
     */
    @Override
    public String getEntityXml() {
        List<MenuNodeDefinition> definitions = ObjectContainer.getInstance(MenuRegistry.class).getMenuNodeDefinitions(id);
        // With nothing registered, the stored XML is returned as is and no parsing happens.
        if (definitions.isEmpty()) {
            return entityXml;
        }
        try {
            Element menu = DocumentHelper.parseText(entityXml).getRootElement();
            for (MenuNodeDefinition definition : definitions) {
                // The element name is the node type's enum name, such as MenuSub, so the tag
                // matches the node names in menu XML.
                Element node = DocumentHelper.createElement(definition.getMenuNodeType().name());
                node.addAttribute("id", definition.getId());
                node.addAttribute("name", definition.getName());
                Element properties = node.addElement("Properties");
                for (GOTProperty property : definition.getProperties()) {
                    Element propertyElement = properties.addElement("Property");
                    propertyElement.addElement("Name").setText(property.getName());
                    // A null property value is written as empty text.
                    propertyElement.addElement("Value").setText(property.getValue() == null ? "" : property.getValue());
                }
                Element replaced = findNode(menu, definition.getReplaceTo());
                // When a node is being replaced, that node's own parent is used. Otherwise the
                // parent is looked up by ID, and a null or unknown parent ID falls back to the
                // menu root.
                Element parent = replaced != null ? replaced.getParent() : findNode(menu, definition.getParentId());
                if (parent == null) {
                    parent = menu;
                }
                List<Element> children = parent.elements();
                // indexOf returns -1 when the previous sibling is null or not found under this
                // parent, so adding 1 gives 0 and the node goes first. For example, a sibling at
                // index 2 puts the node at index 3.
                int index = replaced != null ? children.indexOf(replaced) : children.indexOf(findNode(parent, definition.getPrevSiblingId())) + 1;
                // If the node would go first and the parent has a Properties child, it is moved to
                // index 1. This keeps it behind the Properties element when that element is the
                // first child.
                if (index == 0 && parent.element("Properties") != null) {
                    index = 1;
                }
                // dom4j's elements() list is backed by the parent, so this insert changes the
                // document. Inserting before removing the replaced node keeps the index found
                // above valid.
                children.add(index, node);
                if (replaced != null) {
                    parent.remove(replaced);
                }
            }
            return menu.asXML();
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("Menu【%s】XML解析错误", id), e);
        }
    }

    private static Element findNode(Element parent, String nodeId) {
        // Returns the first descendant of parent whose id attribute equals nodeId. A null ID
        // returns null without searching.
        return nodeId == null ? null : (Element) parent.selectSingleNode(String.format(".//*[@id='%s']", nodeId));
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
