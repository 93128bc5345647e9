package dravedor.erp.framework.configuration;

/**
 * 
 * 配置信息容器
 * 
 * 
 */
public interface ConfigurationContainer {

	/**
	 * 获取配置属性值
	 */
	public String getProperty(String propertyName);

}
