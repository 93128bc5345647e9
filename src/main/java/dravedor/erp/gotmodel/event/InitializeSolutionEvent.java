/*
 * Application event for the reload of one solution, carrying the solution name as its source.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 重新加载解决方案的GOT实体后发布的事件，事件源为解决方案名称
 */
public class InitializeSolutionEvent extends ApplicationEvent {
    
    public InitializeSolutionEvent(String solutionName) {
        super(solutionName);
    }
}
