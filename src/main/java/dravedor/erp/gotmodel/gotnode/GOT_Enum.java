/*
 * Model node for an Enum entity that keeps its label and display length and reports the entity
 * type Enum.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_Enum extends GOT_Entity {

    protected String label;         //Enum的名称
    protected int displayLength;    //Enum显示长度

    @Override
    public String getLabel() {
        return label;
    }

    public int getDisplayLength() {
        return displayLength;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Enum;
    }
}
