/*
 * Gives access to the runtime root, container and temporary directories and to the parsed
 * Config.xml.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

/**
 * 运行环境：根目录、容器目录、临时目录及Config.xml配置
 */
public interface DravedorEnvironment {

	File getDravedorDir();

	File getContainerDir();

	File getTmpDir();

	Configuration getConfiguration();
}
