/*
 * Application event raised after a DravedorRecord is deleted, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord删除后事件
 */
public class DravedorRecordAfterDeleteEvent extends DravedorRecordEvent{
    
    public DravedorRecordAfterDeleteEvent(DravedorRecord record){
        super(record);
    }
}
