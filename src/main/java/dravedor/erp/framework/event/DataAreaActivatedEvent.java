/*
 * Event that carries the name of an activated data area, which also serves as its source.
 */
package dravedor.erp.framework.event;

/**
 * 账套启用事件
 * 
 */
public class DataAreaActivatedEvent extends ApplicationEvent {
	private String dataArea;

	public DataAreaActivatedEvent(String dataArea) {
		super(dataArea);
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
