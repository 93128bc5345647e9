/*
 * Callback that receives events of the listener's declared event type.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件监听器，只接收类型参数所接受的事件
 * 
 */
public interface ApplicationListener<E extends ApplicationEvent> {
	void onApplicationEvent(E event);
}
