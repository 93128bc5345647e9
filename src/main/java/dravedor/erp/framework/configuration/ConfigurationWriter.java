package dravedor.erp.framework.configuration;

import java.io.File;

/**
 * 
 * 配置文件编写器
 * 
 * 
 */
public interface ConfigurationWriter {

	/**
	 * 将配置对象写入文件
	 */
	public void writeConfiguration(Configuration configuration, File outputFile);

	/**
	 * 将配置对象写入文件，docType为{名称, publicId, systemId}
	 */
	public void writeConfiguration(Configuration configuration, String[] docType, File outputFile);

}
