/*
 * Creates a new data area from a template. It copies the template configuration, fills in the id,
 * label and Hibernate connection settings, and writes the result to dataArea.<name>.xml. It then
 * enables the data area, publishes the created event, and publishes the initialized event while
 * the data area is switched in. Enabling comes before the created event because
 * DataAreaListenerForBasicConfigImpl looks the new area up through DataAreaManager while handling
 * that event.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

public class DataAreaFactoryImpl implements DataAreaFactory {
	private static Logger log = Logger.getLogger(DataAreaFactoryImpl.class);
	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername,
			String dbPassword) {
		// This overload fills in the MySQL Connector/J driver class and the Hibernate MySQL
		// dialect, then delegates to the full form.
		createDataArea(dataArea, dataAreaLabel, dbURL, dbUsername, dbPassword, "com.mysql.cj.jdbc.Driver", "org.hibernate.dialect.MySQLDialect");
	}

	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect) {
		log.info(String.format("开始创建%s账套", dataArea));

		// 生成账套的配置文件
		log.info(String.format("基于账套配置模板文件生成新账套的配置文件"));
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"WEB-INF/config/dataArea");
		File templateConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"WEB-INF/config/dataArea.template.xml");
		// The template is loaded editable so that its properties can be overwritten in memory. The
		// code here writes the result only to the new per-area file, not back to the template.
		Configuration configuration = ObjectContainer.getInstance(ConfigurationFactory.class)
				.buildConfiguration(templateConfigFile, ConfigurationMode.Editable);
		ConfigurationSection generalSection = configuration
				.getSection("general-configuration");
		generalSection.setProperty("dravedor.framework.data.data_area_id", dataArea);
		generalSection.setProperty("dravedor.framework.data.data_area_label", dataAreaLabel);
		ConfigurationSection hibernateSection = configuration
				.getSection("hibernate-configuration").getSection("session-factory");
		hibernateSection.setProperty("hibernate.connection.url", dbURL);
		hibernateSection.setProperty("hibernate.connection.driver_class", dbDriverClass);
		hibernateSection.setProperty("hibernate.connection.username", dbUsername);
		hibernateSection.setProperty("hibernate.connection.password", dbPassword);
		hibernateSection.setProperty("dialect", dbDialect);

		log.info(String.format("将配置信息写入账套的配置文件：dataArea.%s.xml", dataArea));
		// For example, dataArea "sales" yields dataArea.sales.xml in WEB-INF/config/dataArea, the
		// same path DataArea.persistMgtStatus rebuilds later.
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(configuration, dataAreaConfigFile);

		// 创建后立即启用，并创建组件通知
		log.info(String.format("启用新创建的账套：%s", dataArea));
		// The configuration file must already be written here, because a DataArea reads its status
		// from that file when constructed.
		ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
		log.info("通知DataAreaListener，有新的账套创建");
		ApplicationEventHelper.publishApplicationEvent(new DataAreaCreatedEvent(dataArea));
		log.info("通知DataAreaListener，有新的账套初始化");

		// The switcher registered under this fixed key scopes the initialized-event handlers to
		// the new data area. The finally block ends that scope even when a handler throws.
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		try {
			// Listeners for the initialized event run inside DravedorSessionTemplate.run, after
			// the created-event listeners have registered the data area's session factory.
			DravedorSessionTemplate.run(() -> ApplicationEventHelper.publishApplicationEvent(new DataAreaIntializedEvent(dataArea)));
		} finally {
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
		}
	}
}
