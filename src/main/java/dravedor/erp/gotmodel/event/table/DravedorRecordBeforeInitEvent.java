/*
 * Application event raised before a DravedorRecord is initialized, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord初始化前事件
 */
public class DravedorRecordBeforeInitEvent extends DravedorRecordEvent{
    
    public DravedorRecordBeforeInitEvent(DravedorRecord record){
        super(record);
    }
}
