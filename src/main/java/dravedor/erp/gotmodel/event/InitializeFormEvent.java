/*
 * Application event whose source is the id of the form that was just reloaded.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 重新加载画面后发布的事件，事件源为画面编号
 */
public class InitializeFormEvent extends ApplicationEvent {
    
    public InitializeFormEvent(String formId) {
        super(formId);
    }
}
