/*
 * Builds one Hibernate SessionFactory for a data area when constructed. It maps each GOT table
 * whose record class loads and gives Hibernate each such class's loader. It then copies the data
 * area's session-factory properties into the Configuration, adds the generated mappings, and
 * builds the factory.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * 基于账套配置文件中hibernate-configuration/session-factory的Hibernate会话工厂，
 * 映射GOT模型中各表的记录类（由层类加载器加载），表结构由hbm2ddl按映射生成
 * 
 */
public class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory {
	private static Logger log = Logger.getLogger(DravedorHibernateSessionFactoryImpl.class);
	private String dataArea;
	private SessionFactory sessionFactory;

	public DravedorHibernateSessionFactoryImpl(String dataArea) {
		this.dataArea = dataArea;
		BootstrapServiceRegistryBuilder registryBuilder = new BootstrapServiceRegistryBuilder();
		List<String> mappings = new ArrayList<String>();
		for (GOT_Table table : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class)) {
			try {
				// The class is loaded first, so a missing class skips the table before its mapping
				// is added. Applying the class's loader lets Hibernate find classes held by layer
				// loaders.
				registryBuilder.applyClassLoader(MappingUtils.getRecordClass(table).getClassLoader());
				mappings.add(MappingUtils.buildMapping(table));
			} catch (ClassNotFoundException e) {
				log.warn(String.format("表%s的记录类%s不存在，账套%s不映射该表", table.getName(),
						MappingUtils.getRecordClassName(table), dataArea));
			}
		}

		// The registry is built only after the loop, so it includes every record class's loader.
		Configuration configuration = new Configuration(registryBuilder.build());
		ConfigurationSection section = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea)
				.getConfiguration().getSection("hibernate-configuration").getSection("session-factory");
		for (Map.Entry<String, String> property : section.getProperties().entrySet()) {
			// Keys may omit the prefix: connection.url becomes hibernate.connection.url, while
			// hibernate.dialect stays as is.
			String name = property.getKey().startsWith("hibernate.") ? property.getKey() : "hibernate." + property.getKey();
			String value = property.getValue();
			if ("hibernate.connection.url".equals(name))
				value = FrameworkEnvironment.resolveJdbcUrl(value);
			configuration.setProperty(name, value);
		}
		for (String mapping : mappings)
			configuration.addInputStream(new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8)));
		this.sessionFactory = configuration.buildSessionFactory();
		// The logged count covers mapped tables only; skipped tables are excluded.
		log.info(String.format("账套%s的Hibernate会话工厂已创建：%s，映射%d个表", dataArea,
				configuration.getProperty("hibernate.connection.url"), mappings.size()));
	}

	@Override
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}
