/*
 * Application event for a reload of the whole model; its source is the GOTManager interface class.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;

/**
 * 重新加载整个GOT模型后发布的事件
 */
public class InitializeGlobalEvent extends ApplicationEvent {
    
    public InitializeGlobalEvent() {
        super(GOTManager.class);
    }
}
