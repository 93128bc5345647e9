/*
 * Root section of a configuration file; it adds nothing to ConfigurationSection beyond the root
 * name and mode.
 */
package dravedor.erp.framework.configuration;

/**
 * 
 * 配置信息，即配置文件的根节点
 * 
 * 
 */
public class Configuration extends ConfigurationSection {

	public Configuration(String rootName, ConfigurationMode configurationMode) {
		super(rootName, configurationMode);
	}

}
