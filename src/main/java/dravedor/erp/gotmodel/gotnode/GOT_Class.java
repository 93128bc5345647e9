/*
 * Model node for a Class entity that returns its stored label and always reports the entity type
 * Class.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public class GOT_Class extends GOT_Entity {

    protected String label;     //Class的名称

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Class;
    }
}
