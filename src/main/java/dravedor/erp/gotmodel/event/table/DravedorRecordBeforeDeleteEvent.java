/*
 * Application event raised before a DravedorRecord is deleted, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord删除前事件
 */
public class DravedorRecordBeforeDeleteEvent extends DravedorRecordEvent{
    
    public DravedorRecordBeforeDeleteEvent(DravedorRecord record){
        super(record);
    }
}
