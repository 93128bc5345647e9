/*
 * Application event raised before a DravedorRecord is updated, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord更新前事件
 */
public class DravedorRecordBeforeUpdateEvent extends DravedorRecordEvent{
    
    public DravedorRecordBeforeUpdateEvent(DravedorRecord record){
        super(record);
    }
}
