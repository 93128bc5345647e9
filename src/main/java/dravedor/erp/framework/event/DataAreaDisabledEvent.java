/*
 * Event that carries the name of a disabled data area, which also serves as its source.
 */
package dravedor.erp.framework.event;

/**
 * 账套禁用事件
 * 
 */
public class DataAreaDisabledEvent extends ApplicationEvent {
	private String dataArea;

	public DataAreaDisabledEvent(String dataArea) {
		super(dataArea);
		this.dataArea = dataArea;
	}

	public String getDataArea() {
		return dataArea;
	}
}
