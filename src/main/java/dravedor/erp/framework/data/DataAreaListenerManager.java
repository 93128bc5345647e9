/*
 * Registers listeners for data area lifecycle callbacks.
 */
package dravedor.erp.framework.data;

/**
 * 账套监听器管理器
 * 
 */
public interface DataAreaListenerManager {
	void addListener(DataAreaListener listener);
}
