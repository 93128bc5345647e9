package dravedor.erp.framework.configuration;

import java.io.File;

/**
 * 
 * 配置文件工厂，从配置文件中构建配置对象
 * 
 * 
 */
public interface ConfigurationFactory {

	/**
	 * 以只读模式构建配置对象
	 */
	public Configuration buildConfiguration(File configurationFile);

	/**
	 * 以指定模式构建配置对象
	 */
	public Configuration buildConfiguration(File configurationFile, ConfigurationMode configurationMode);

}
