/*
 * Event for an initialized data area; the name serves as both source and payload.
 */
package dravedor.erp.framework.event;

/**
 * 账套初始化事件
 * 
 */
public class DataAreaIntializedEvent extends ApplicationEvent {
	private String dataArea;

	public DataAreaIntializedEvent(String dataArea) {
		super(dataArea);
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
