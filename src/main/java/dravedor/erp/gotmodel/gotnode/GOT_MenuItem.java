/*
 * Model node for a MenuItem entity that returns its stored label and reports the entity type
 * MenuItem.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 菜单项实体，实体XML的根节点为MenuItem
 */
public class GOT_MenuItem extends GOT_Entity {

    protected String label;     //MenuItem的名称

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.MenuItem;
    }
}
