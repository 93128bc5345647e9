/*
 * Abstract base for data type model entities that fills in an unset label or display length by
 * following an extends_refid chain, looked up by id in GOTManager. Subclasses supply the
 * DravedorDataType, which getSubDataTypes uses to decide which other data types count as
 * descendants. getSubDataTypes and getRefTableFields both scan every registered entity of their
 * kind on each call.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class GOT_DataType extends GOT_Entity {

    protected String extends_refid; //继承的父级实体ID
    protected String label;         //DataType本身的名称
    protected String helpText;      //DataType本身描述
    /**
     * -1 marks a length that is not set locally and must be inherited; an int that is never
     * assigned stays 0 and is returned as is.
     */
    protected int displayLength;    //DataType显示长度

    public String getExtends_refid() {
        return extends_refid;
    }

    public GOT_Entity getExtendsEntity() {
        // Resolved through the manager on every call; the result is not cached.
        return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
    }

    public boolean hasExtends() {
        return StringUtils.isNotBlank(extends_refid);
    }

    @Override
    public String getLabel() {
        // A blank label falls back to the parent DataType's or Enum's label, recursively, and
        // finally to the entity name.
        if (StringUtils.isNotBlank(this.label)) {
            return this.label;
        }

        GOT_Entity extendsEntity = getExtendsEntity();
        if (extendsEntity instanceof GOT_DataType) {
            return ((GOT_DataType) extendsEntity).getLabel();
        } else if (extendsEntity instanceof GOT_Enum) {
            return ((GOT_Enum) extendsEntity).getLabel();
        }

        return getName();
    }

    public String getHelpText() {
        return helpText;
    }

    /**
     * If no DataType or Enum parent supplies a length, the -1 marker itself is returned.
     */
    public int getDisplayLength() {
        if (displayLength != -1) {
            return displayLength;
        }

        GOT_Entity extendsEntity = getExtendsEntity();
        if (extendsEntity instanceof GOT_DataType) {
            return ((GOT_DataType) extendsEntity).getDisplayLength();
        } else if (extendsEntity instanceof GOT_Enum) {
            return ((GOT_Enum) extendsEntity).getDisplayLength();
        }

        return displayLength;
    }

    //通过子类实现，区分DataType的类型
    public abstract DravedorDataType getDravedorDataType();

    /**
     * Collects descendants depth first: each match is followed by its own sub types. Types of the
     * same kind match when they extend this id. A TypeString type also owns every component type
     * whose array items reference its id.
     */
    public List<GOT_DataType> getSubDataTypes() {
        List<GOT_DataType> subDataTypes = new ArrayList<>();

        Collection<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
        for (GOT_DataType dataType : dataTypes) {
            if (getDravedorDataType() == dataType.getDravedorDataType() ||
                    (getDravedorDataType() == DravedorDataType.TypeString && dataType.getDravedorDataType() == DravedorDataType.TypeComponent)) {
                boolean subDataType = false;
                if (getDravedorDataType() == DravedorDataType.TypeString && dataType.getDravedorDataType() == DravedorDataType.TypeComponent) {
                    GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) dataType;
                    List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
                    for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
                        if (getId().equals(arrayItem.refDataType_refid)) {
                            subDataType = true;
                            break;
                        }
                    }
                } else {
                    if (getId().equals(dataType.extends_refid)) {
                        subDataType = true;
                    }
                }
                if (subDataType) {
                    subDataTypes.add(dataType);
                    subDataTypes.addAll(dataType.getSubDataTypes());
                }
            }
        }

        return subDataTypes;
    }

    /**
     * Returns table fields that extend this data type directly. Any inheriting field whose parent
     * entity cannot be found throws, even when that field is unrelated to this type.
     */
    public List<GOT_Table.TableField> getRefTableFields() {
        List<GOT_Table.TableField> refTableFields = new ArrayList<>();

        Collection<GOT_Table> tables = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
        for (GOT_Table table : tables) {
            List<GOT_Table.TableField> tableFields = table.getTableFields();
            for (GOT_Table.TableField tableField : tableFields) {
                if (!tableField.hasExtends()) {
                    continue;
                }

                GOT_Entity extendsEntity = tableField.getExtendsEntity();
                if (extendsEntity == null) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】继承实体节点【%s】不存在", tableField.getTable().getId(), tableField.getId(), tableField.getExtendsEntityId()));
                }

                if (this.getId().equals(extendsEntity.getId())) {
                    refTableFields.add(tableField);
                }
            }
        }

        return refTableFields;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.DataType;
    }
}
