/*
 * Holds one parent-to-child field link between two tables, describing a 1:N relation.
 */
package dravedor.erp.gotmodel.core;

import java.io.Serializable;

/**
 * 表之间的1:N关系描述，由GOT模型加载时生成：
 * 子表字段继承的String DataType（或其父级DataType）通过DataTypeRelation关联到父表字段
 */
public class Relation1N implements Serializable {

    /**
     * The fixed version keeps serialized instances readable as long as the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String parentTable;     //1端表ID
    private String parentField;     //1端字段名称
    private String childTable;      //N端表ID
    private String childField;      //N端字段名称

    /**
     * All four values are set only here and there are no setters, so an instance does not change
     * after construction.
     */
    public Relation1N(String parentTable, String parentField, String childTable, String childField) {
        this.parentTable = parentTable;
        this.parentField = parentField;
        this.childTable = childTable;
        this.childField = childField;
    }

    public String getParentTable() {
        return parentTable;
    }

    public String getParentField() {
        return parentField;
    }

    public String getChildTable() {
        return childTable;
    }

    public String getChildField() {
        return childField;
    }
}
