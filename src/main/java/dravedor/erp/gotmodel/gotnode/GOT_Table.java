/*
 * Model node for a Table with its RecordCM setting, which defaults to None, and its fields in a
 * list. Each TableField points back to its table and may extend another entity, which is looked up
 * on demand through the GOTManager in the ObjectContainer.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_Table extends GOT_Entity {

    protected String label;                                     //Table的名称
    protected GOT_Property_RecordCM recordCM = GOT_Property_RecordCM.None;
    protected List<TableField> tableFields = new ArrayList<>();

    @Override
    public String getLabel() {
        return label;
    }

    public GOT_Property_RecordCM getRecordCM() {
        return recordCM;
    }

    public List<TableField> getTableFields() {
        return tableFields;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Table;
    }

    /**
     * 表字段，可继承DataType或Enum
     */
    public static class TableField {

        protected String id;
        protected String name;
        protected String extends_refid; //继承的实体ID
        protected GOT_Table table;      //所属的表

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public GOT_Table getTable() {
            return table;
        }

        public String getExtendsEntityId() {
            return extends_refid;
        }

        /**
         * A null, empty or whitespace-only ID all count as no extension.
         */
        public boolean hasExtends() {
            return StringUtils.isNotBlank(extends_refid);
        }

        public GOT_Entity getExtendsEntity() {
            // Looks the entity up on every call and does not cache it. The ID is passed through
            // unchecked, so call hasExtends first.
            return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
        }
    }
}
