/*
 * Callbacks for data area lifecycle steps, each given the data area name.
 */
package dravedor.erp.framework.data;

/**
 * 账套生命周期的监听器
 * 
 */
public interface DataAreaListener {
	void onDataAreaCreated(String dataArea);

	void onDataAreaActivated(String dataArea);

	void onDataAreaDisabled(String dataArea);

	void onDataAreaIntialized(String dataArea);
}
