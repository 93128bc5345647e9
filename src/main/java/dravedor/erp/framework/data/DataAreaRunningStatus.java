/*
 * The runtime lifecycle states of a data area.
 */
package dravedor.erp.framework.data;

/**
 * 账套的运行状态
 * 
 */
public enum DataAreaRunningStatus {
	Uninitialized, Running, Stopped
}
