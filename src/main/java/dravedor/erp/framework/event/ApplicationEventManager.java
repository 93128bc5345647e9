/*
 * Registers application listeners and publishes events to them.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件管理器：注册监听器并发布事件
 * 
 */
public interface ApplicationEventManager {
	void addApplicationListener(ApplicationListener<?> listener);

	void publishApplicationEvent(ApplicationEvent event);
}
