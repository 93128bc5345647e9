/*
 * Static shortcuts that look up ApplicationEventManager in ObjectContainer on each call and
 * delegate listener registration and event publishing to it.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 通过容器中的ApplicationEventManager注册监听器、发布事件
 * 
 */
public class ApplicationEventHelper {
	public static void addApplicationListener(ApplicationListener<?> listener) {
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(listener);
	}

	public static void publishApplicationEvent(ApplicationEvent event) {
		ObjectContainer.getInstance(ApplicationEventManager.class).publishApplicationEvent(event);
	}
}
