/*
 * Dispatches record lifecycle events to one empty hook per phase (init, insert, update and delete,
 * each before and after), which subclasses override. A listener is either unbound and sees every
 * table, or bound to one table id that is checked against GOTManager when it is built. A bound
 * listener drops events whose record class maps to another table id. Dispatch runs through an
 * instanceof chain, so an event type outside the eight listed reaches no hook.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Objects;

/**
 * DravedorRecord事件监听器
 * @see DravedorRecord
 */
public class DravedorRecordEventListener  implements ApplicationListener<DravedorRecordEvent>{
    //标记是否有Table绑定
    private final boolean tableBound;
    /**
     * Id of the bound table, taken from the resolved table entity; null when the listener is
     * unbound.
     */
    private final String tableEntityId;
    
    public DravedorRecordEventListener(){
        this.tableBound = false;
        this.tableEntityId = null;
    }
    
    public DravedorRecordEventListener(Class<? extends DravedorRecord> tableClass){
        Objects.requireNonNull(tableClass, "TableClass不允许为空");
        // The class is turned into an entity id and looked up in GOTManager; an unknown table
        // fails here with an ERPException instead of producing a listener that never fires.
        GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(tableClass));
        if(tableEntity == null){
            throw new ERPException(
                    ERPExceptionType.ERROR, 
                    String.format("无效的TableClass【%s】，对应Table实体不存在", tableClass.getName())
            );
        }
        this.tableBound = true;
        // Stores the entity's own id rather than the computed one, so the filter compares against
        // the id the manager holds.
        this.tableEntityId = tableEntity.getId();
    }
    
    public DravedorRecordEventListener(String tableEntityId){
        // Same lookup as the class-based constructor, but with the id given directly; a null id is
        // not checked before the lookup.
        GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(tableEntityId);
        if(tableEntity == null){
            throw new ERPException(
                    ERPExceptionType.ERROR, 
                    String.format("无效的Table编号【%s】，对应Table实体不存在", tableEntityId)
            );
        }
        this.tableBound = true;
        this.tableEntityId = tableEntity.getId();
    }
    
    @Override
    public final void onApplicationEvent(DravedorRecordEvent event) {
        // Unbound listeners skip this check entirely; for bound ones the event's table id must
        // match exactly.
        if(tableBound && !event.getTableId().equals(tableEntityId)){
            return;
        }
        // The first instanceof match wins, so a subclass of one event type is handled as that type
        // and passed to its hook.
        if (event instanceof DravedorRecordBeforeInitEvent) {
            this.onBeforeInit((DravedorRecordBeforeInitEvent) event);
        } else if (event instanceof DravedorRecordAfterInitEvent) {
            this.onAfterInit((DravedorRecordAfterInitEvent) event);
        } else if (event instanceof DravedorRecordBeforeInsertEvent) {
            this.onBeforeInsert((DravedorRecordBeforeInsertEvent) event);
        } else if (event instanceof DravedorRecordAfterInsertEvent) {
            this.onAfterInsert((DravedorRecordAfterInsertEvent) event);
        } else if (event instanceof DravedorRecordBeforeUpdateEvent) {
            this.onBeforeUpdate((DravedorRecordBeforeUpdateEvent) event);
        } else if (event instanceof DravedorRecordAfterUpdateEvent) {
            this.onAfterUpdate((DravedorRecordAfterUpdateEvent) event);
        } else if (event instanceof DravedorRecordBeforeDeleteEvent) {
            this.onBeforeDelete((DravedorRecordBeforeDeleteEvent) event);
        } else if (event instanceof DravedorRecordAfterDeleteEvent) {
            this.onAfterDelete((DravedorRecordAfterDeleteEvent) event);
        } 
    }
    //方法集，任何方法不得声明final关键字
    
    protected void onBeforeInit(DravedorRecordBeforeInitEvent event){}
    
    protected void onAfterInit(DravedorRecordAfterInitEvent event){}
    
    protected void onBeforeInsert(DravedorRecordBeforeInsertEvent event){}
    
    protected void onAfterInsert(DravedorRecordAfterInsertEvent event){}
    
    protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent event){}
    
    protected void onAfterUpdate(DravedorRecordAfterUpdateEvent event){}
    
    protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent event){}
    
    protected void onAfterDelete(DravedorRecordAfterDeleteEvent event){}
    
}
