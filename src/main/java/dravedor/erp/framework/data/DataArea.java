/*
 * Holds one data area's state: its name, a management status read from and written back to its XML
 * configuration, an in-memory running status, and three URLs that only code in this package can
 * set. The constructor loads the configuration and reads the status from it. setMgtStatus updates
 * the field and, when the value changes, writes the new status into both the loaded configuration
 * and the data area's XML file under the container directory.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 封装账套的信息
 * 
 */
public class DataArea {
	private String name;
	private DataAreaMgtStatus mgtStatus;
	private DataAreaRunningStatus runningStatus;
	private String serviceURL;
	private String messageURL;
	private String resourceURL;
	private Configuration configuration;

	public DataArea(String name, File configFile) {
		this.name = name;
		// The configuration is built in editable mode so that persistMgtStatus can later call
		// setProperty on its general section.
		this.configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile, ConfigurationMode.Editable);
		// Enum.valueOf needs the property text to match a constant name exactly, so a missing or
		// misspelled status makes construction fail with an exception.
		this.mgtStatus = DataAreaMgtStatus.valueOf(
				configuration.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_status"));
		// Each new instance starts as Uninitialized, and setRunningStatus refuses to go back to
		// that value.
		this.runningStatus = DataAreaRunningStatus.Uninitialized;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getLabel() {
		return configuration.getSection("general-configuration")
				.getProperty("dravedor.framework.data.data_area_label");
	}

	public String getName() {
		return name;
	}

	public DataAreaMgtStatus getMgtStatus() {
		return mgtStatus;
	}

	/**
	 * Persistence runs only when the status actually changes, so setting the current value again
	 * does no file I/O. The field is assigned before the write, so a failed write still leaves the
	 * new value in memory.
	 */
	void setMgtStatus(DataAreaMgtStatus status) {
		DataAreaMgtStatus originalStatus = mgtStatus;
		mgtStatus = status;
		if (originalStatus != status) {
			persistMgtStatus(status);
		}
	}

	public DataAreaRunningStatus getRunningStatus() {
		return runningStatus;
	}

	void setRunningStatus(DataAreaRunningStatus status) {
		// Uninitialized is reserved for the constructor; any other status is accepted without
		// checking the order of changes.
		if (status == DataAreaRunningStatus.Uninitialized)
			throw new ERPException(ERPExceptionType.WARN,
					"Uninitialized是账套启动阶段的初始状态，不能手动将账套的运行状态设置为Uninitialized！");
		runningStatus = status;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public String getMessageURL() {
		return messageURL;
	}

	void setMessageURL(String messageURL) {
		this.messageURL = messageURL;
	}
	
	public String getResourceURL() {
		return resourceURL;
	}

	void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}

	/**
	 * The path is rebuilt from the container directory and the name, e.g. name "sales" gives
	 * .../WEB-INF/config/dataArea/dataArea.sales.xml. That is the same file DataAreaFactoryImpl
	 * writes.
	 */
	private void persistMgtStatus(DataAreaMgtStatus status) {
		ConfigurationSection generalSection = configuration.getSection("general-configuration");
		generalSection.setProperty("dravedor.framework.data.data_area_status", status.toString());
		String path = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir() + "/WEB-INF/"
				+ "config/dataArea"
				+ "/dataArea." + name + ".xml";
		// The file is reloaded with dom4j, apart from the in-memory configuration, and the XPath
		// finds the status property element by its name attribute.
		Document doc = FileIOXML.loadDocument(path);
		Element statusElement = (Element) doc.getRootElement().selectSingleNode("general-configuration/property[@name='dravedor.framework.data.data_area_status']");
		// The document is saved only when the stored text differs, which avoids rewriting a file
		// that already holds this status.
		if (!statusElement.getText().equals(status.toString())) {
			statusElement.setText(status.toString());
			FileIOXML.saveDocument(path, doc);
		}
	}
}
