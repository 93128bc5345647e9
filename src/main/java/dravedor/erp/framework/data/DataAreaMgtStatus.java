/*
 * The two management states a data area can have.
 */
package dravedor.erp.framework.data;

/**
 * 账套的管理状态，保存在账套配置文件中
 * 
 */
public enum DataAreaMgtStatus {
	Enabled, Disabled
}
