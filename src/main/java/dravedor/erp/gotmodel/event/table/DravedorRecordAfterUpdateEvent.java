/*
 * Application event raised after a DravedorRecord is updated, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord更新后事件
 */
public class DravedorRecordAfterUpdateEvent extends DravedorRecordEvent{
    
    public DravedorRecordAfterUpdateEvent(DravedorRecord record){
        super(record);
    }
}
