/*
 * Application event raised after a DravedorRecord is inserted, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord插入后事件
 */
public class DravedorRecordAfterInsertEvent extends DravedorRecordEvent{
    
    public DravedorRecordAfterInsertEvent(DravedorRecord record){
        super(record);
    }
}
