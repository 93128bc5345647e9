/*
 * Abstract base for application events, holding the source as EventObject does.
 */
package dravedor.erp.framework.event;

import java.util.EventObject;

/**
 * 应用事件的基类
 * 
 */
public abstract class ApplicationEvent extends EventObject {

	public ApplicationEvent(Object source) {
		super(source);
	}
}
