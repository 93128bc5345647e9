/*
 * Application event raised before a DravedorRecord is inserted, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord插入前事件
 */
public class DravedorRecordBeforeInsertEvent extends DravedorRecordEvent{
    
    public DravedorRecordBeforeInsertEvent(DravedorRecord record){
        super(record);
    }
}
