/*
 * Carries one field-level change to a record: the table field, the record id, and the value before
 * and after the adjustment. It is published as an application event whose source is the record id.
 * The owning table is read through the field, so no separate table reference is kept.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

/**
 * 数据调整事件
 * @see dravedor.erp.gotmodel.gotnode.GOT_Table.TableField
 */
public class DataAdjustEvent extends ApplicationEvent{
    private GOT_Table.TableField tableField;
    private long recId;
    private Object sourceValue;
    private Object targetValue;
    
    /**
     * recId is boxed to a Long to serve as the event source, and it is also kept in its own field.
     */
    public DataAdjustEvent(GOT_Table.TableField tableField,long recId,Object sourceValue,Object targetValue){
        super(recId);
        this.tableField = tableField;
        this.recId = recId;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }
    /**
     * 获取目标表实体
     */
    public GOT_Table getTableEntity(){
        return tableField.getTable();
    }
    /**
     * 获取目标字段实体
     */
    public GOT_Table.TableField getTableField(){
        return tableField;
    }
    /**
     * 获取调整前的数据
     */
    public Object getSourceValue(){
        return sourceValue;
    }
    /**
     * 获取调整后真实数据
     */
    public Object getTargetValue(){
        return targetValue;
    }
}
