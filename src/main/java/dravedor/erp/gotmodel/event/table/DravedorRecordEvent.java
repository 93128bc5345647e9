/*
 * Abstract base for record lifecycle events. The changed record doubles as the event source, and
 * the table id is derived from the record's class through GOTHelper, so listeners can filter
 * events by table.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Objects;

/**
 * DravedorRecord事件
 * @see DravedorRecordEventListener
 */
public abstract class DravedorRecordEvent extends ApplicationEvent{
    private final DravedorRecord record;
    
    /**
     * Package-private, so only event classes in this package can extend it.
     */
    DravedorRecordEvent(DravedorRecord record){
        super(record);
        Objects.requireNonNull(record,"DravedorRecord记录不允许为空");
        this.record = record;
    }
    /**
     * 返回发生变化的记录
     */
    public DravedorRecord getDravedorRecord(){
        return record;
    }
    
    public String getTableId(){
        return GOTHelper.getEntityId(record.getClass());
    }
}
