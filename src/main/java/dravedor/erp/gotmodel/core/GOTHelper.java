/*
 * Looks up GOT model data through the GOTManager and LayeredGOTEntityManager held in the object
 * container. When something is missing, it returns null or a fallback instead of throwing.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import org.dom4j.Element;

public class GOTHelper {

    /**
     * 获取实体XML节点下名称为propertyName的Property节点，不存在时返回null
     */
    public static Element getProperty(Element element, String propertyName) {
        if (element == null || propertyName == null) {
            return null;
        }

        // For propertyName Label, the XPath is Properties/Property[Name='Label'], which matches
        // the first Property child whose Name child text is Label.
        String xpath = String.format("Properties/Property[Name='%s']", propertyName);
        return (Element) element.selectSingleNode(xpath);
    }

    /**
     * 获取运行时类对应的实体ID，不存在时返回null
     */
    public static String getEntityId(Class<?> entityClass) {
        // Works in two steps: the runtime class maps to an entity name, and the name maps to a GOT
        // entity whose ID is returned. A miss at either step gives null.
        String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(entityClass);
        if (entityName == null) {
            return null;
        }

        GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Entity.class, entityName);
        return entity == null ? null : entity.getId();
    }

    /**
     * 获取表的显示名称，表不存在时返回表名
     */
    public static String getTableLabel(String entityName) {
        // A label request for an unknown table echoes the name back, so callers always get
        // something to display.
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
        if (table == null) {
            return entityName;
        }
        return table.getLabel();
    }

    /**
     * 获取实体ID对应的实体类型，实体不存在时返回null
     */
    public static EntityType getEntityType(String entityId) {
        GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
        if (entity == null) {
            return null;
        }
        return entity.getEntityType();
    }
}
