/*
 * Application event raised after a DravedorRecord is initialized, handing that record to the
 * DravedorRecordEvent base.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * DravedorRecord初始化后事件
 */
public class DravedorRecordAfterInitEvent extends DravedorRecordEvent{
    
    public DravedorRecordAfterInitEvent(DravedorRecord record){
        super(record);
    }
}
