/*
 * Works out the installation root directory and derives the container directory and the Temp
 * directory from it. It also loads and caches the configuration from the container's
 * WEB-INF/config/Config.xml on first use. The no-argument constructor guesses the root from system
 * properties or the working directory, while the other constructor takes it directly. Both end in
 * initDirectories, so the directory getters return set values once construction finishes.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

abstract class DravedorServerEnvironmentImpl implements DravedorEnvironment {
	private static Logger log = Logger.getLogger(DravedorServerEnvironmentImpl.class);
	private File containerDir;
	private File dravedorDir;
	private File tmpDir;
	private Configuration configuration;

	public DravedorServerEnvironmentImpl() {
		// The root is tried in order: g3.dir, then g3.container.dir, then a guess from user.dir.
		// Each property is used only when it names an existing directory.
		String g3Dir = System.getProperty("g3.dir");
		File rootDir;
		if (StringHelper.isNotBlank(g3Dir) && Files.exists(Paths.get(g3Dir)) && Files.isDirectory(Paths.get(g3Dir))) {// g3.dir
			// 为约定前缀
			rootDir = new File(g3Dir);
		} else {
			String g3ServerDir = System.getProperty("g3.container.dir");
			if (StringUtils.isNotBlank(g3ServerDir) && Files.exists(Paths.get(g3ServerDir))
					&& Files.isDirectory(Paths.get(g3ServerDir))) {//直接提供了容器目录（如c:/g3/Project/Server/DravedorERP）作为地址来源
				// The container sits three levels below the root (Project/Server/DravedorERP, as
				// appended in initDirectories), so three getParentFile calls undo that. For
				// example, c:/g3/Project/Server/DravedorERP gives c:/g3.
				rootDir = new File(g3ServerDir).getParentFile().getParentFile().getParentFile();
			} else {// 未提供明确路径，猜测一下
				File file = new File(System.getProperty("user.dir"));
				// A working directory named exactly Tomcat means the root is its direct parent.
				// Anything else is assumed to be three levels deep, so c:/g3/Tools/jetty/bin gives
				// c:/g3.
				if (file.getName().equals("Tomcat")) {
					rootDir = file.getParentFile();
				} else {// 假定为c:/g3/Tools/jetty/bin/类似路径
					rootDir = file.getParentFile().getParentFile().getParentFile();
				}
			}
		}
		initDirectories(rootDir);
	}

	public DravedorServerEnvironmentImpl(File rootDir) {
		initDirectories(rootDir);
	}

	private void initDirectories(File rootDir) {
		log.info("环境根路径为：" + rootDir.getAbsolutePath());
		this.dravedorDir = rootDir;
		this.containerDir = new File(rootDir, "Project/Server/DravedorERP");
		log.info("容器基准路径为：" + containerDir.getAbsolutePath());
		// Temp is created with any missing parent directories when it does not exist yet.
		this.tmpDir = new File(rootDir, "Temp");
		if (!this.tmpDir.exists()) {
			this.tmpDir.mkdirs();
		}
	}

	@Override
	public File getDravedorDir() {
		return dravedorDir;
	}

	@Override
	public File getContainerDir() {
		return containerDir;
	}

	@Override
	public File getTmpDir() {
		return tmpDir;
	}

	@Override
	public Configuration getConfiguration() {
		// The configuration is built lazily and cached. A missing Config.xml throws a WARN
		// ERPException and leaves the field null, so the next call checks the file again.
		if (this.configuration == null) {
			File configFile = new File(this.containerDir, "WEB-INF/config/Config.xml");
			if (!configFile.exists())
				throw new ERPException(ERPExceptionType.WARN, "Config.xml配置文件不存在！");
			this.configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
		}
		return this.configuration;
	}
}
