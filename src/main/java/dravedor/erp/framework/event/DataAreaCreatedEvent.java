/*
 * Event for a created data area; the name serves as both source and payload.
 */
package dravedor.erp.framework.event;

/**
 * 账套创建事件
 * 
 */
public class DataAreaCreatedEvent extends ApplicationEvent {
	private String dataArea;

	public DataAreaCreatedEvent(String dataArea) {
		super(dataArea);
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
