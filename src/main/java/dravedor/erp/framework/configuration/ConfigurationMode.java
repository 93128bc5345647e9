package dravedor.erp.framework.configuration;

/**
 * 
 * 配置信息访问模式
 * 
 * 
 */
public enum ConfigurationMode {

	/** 只读 */
	ReadOnly,

	/** 可编辑 */
	Editable

}
