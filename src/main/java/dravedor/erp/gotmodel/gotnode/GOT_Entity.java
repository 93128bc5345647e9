/*
 * Abstract base for the GOT model nodes: it holds the shared id, name, layer and XML fields behind
 * getters, and each subclass supplies its own label and entity type.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * GOT实体节点，字段由GOT模型加载时填充
 */
public abstract class GOT_Entity {

    protected String id;            //实体ID，格式为“<解决方案或插件名称>.<编号>”
    protected String name;          //实体名称
    protected String createdLayer;  //创建实体的层
    protected String modifiedLayer; //最后修改实体的层
    protected String entityXml;     //实体XML

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatedLayer() {
        return createdLayer;
    }

    public String getModifiedLayer() {
        return modifiedLayer;
    }

    /**
     * GOT_Menu overrides this to merge menu nodes registered at run time into the XML.
     */
    public String getEntityXml() {
        return entityXml;
    }

    public abstract String getLabel();

    public abstract EntityType getEntityType();
}
