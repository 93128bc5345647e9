/*
 * Builds, once per JVM, a MyBatis SqlSessionFactory for the logging database and hands out
 * sessions from it. The lazily created singleton reads WEB-INF/config/Config.xml under the
 * container directory, takes the JDBC URL, driver, user and password from its
 * logging-configuration element, backs them with a c3p0 pool, registers a null-substituting type
 * handler and parses one XML mapper per log bean. Callers either open their own session through
 * getInstance().openSession or use selectOne for a single auto-committed query. A construction
 * failure surfaces as a RuntimeException from getInstance, and because instance stays null the
 * next call tries again.
 */
package dravedor.erp.framework.logging.utils;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_PerformanceMemory;
import dravedor.erp.framework.logging.bean.Log_PerformanceTiming;
import dravedor.erp.framework.logging.bean.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.bean.Log_UserLogin;
import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class MyBatisUtils {
	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private volatile static MyBatisUtils instance;
	
	private SqlSessionFactory sqlSessionFactory;
	
	/**
	 * Filled once by the static block; loadMappers parses the files in this list order.
	 */
	private static List<String> mapperResources = new ArrayList<String>();
	
	static{
	    String packageName = MyBatisUtils.class.getPackage().getName();
	    // Drops the last package segment and appends bean: dravedor.erp.framework.logging.utils
	    // becomes dravedor/erp/framework/logging/bean/, so one entry is
	    // dravedor/erp/framework/logging/bean/Log_Web-mapping.xml; moving this class to another
	    // package changes every path.
	    String basePath = packageName.substring(0, packageName.lastIndexOf(".")).replace('.', '/') + "/bean/";
	    String suffix = "-mapping.xml";
	    mapperResources.add(basePath + Log_ServerStart.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_ClientBehavior.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_ClientException.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_ClientNetworkError.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_ClientNetworkRequest.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_ClientOverTimeFrame.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_DravedorForm.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_ServiceDispatcher.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_UserLogin.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_Web.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_PerformanceTiming.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_PerformanceMemory.class.getSimpleName() + suffix);
	    mapperResources.add(basePath + Log_PerformanceXmlHttpRequest.class.getSimpleName() + suffix);
	}
	
	private MyBatisUtils(){
		try {
            File configFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/Config.xml");
            Document document = DocumentHelper.parseText(FileUtils.readFileToString(configFile, "utf-8"));
            Element loggingConfiguration = document.getRootElement().element("logging-configuration");
            // A missing logging-configuration element fails here; a missing property element
            // inside it instead fails with a NullPointerException on getTextTrim, which the catch
            // below also wraps.
            if(loggingConfiguration == null)
                throw new Exception("未配置logging信息！");
            //创建一个数据库连接池
            ComboPooledDataSource dataSource = new ComboPooledDataSource();
            Element jdbc_url = (Element) loggingConfiguration.selectSingleNode("property[@name='dravedor.framework.logging.database.jdbc_url']");
            // Only the URL passes through FrameworkEnvironment.resolveJdbcUrl; driver, user and
            // password are used as trimmed text.
            dataSource.setJdbcUrl(FrameworkEnvironment.resolveJdbcUrl(jdbc_url.getTextTrim()));
            Element driver_class = (Element) loggingConfiguration.selectSingleNode("property[@name='dravedor.framework.logging.database.driver_class']");
            dataSource.setDriverClass(driver_class.getTextTrim());
            Element userElement = (Element) loggingConfiguration.selectSingleNode("property[@name='dravedor.framework.logging.database.user']");
            dataSource.setUser(userElement.getTextTrim());
            Element passwordElement = (Element) loggingConfiguration.selectSingleNode("property[@name='dravedor.framework.logging.database.password']");
            dataSource.setPassword(passwordElement.getTextTrim());
            // The pool opens 3 connections, keeps at least 3 and allows at most 10 at once.
            dataSource.setInitialPoolSize(3);
            dataSource.setMinPoolSize(3);
            dataSource.setMaxPoolSize(10);
            TransactionFactory transactionFactory = new JdbcTransactionFactory();
            Environment environment = new Environment("environment", transactionFactory, dataSource);
            //创建配置信息
            Configuration configuration = new Configuration(environment);
            // Runs before loadMappers so the registry already holds the override while the mapper
            // XML is parsed.
            registerTypeHandlers(configuration);
            loadMappers(configuration);
            sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
        } catch (Exception e) {
            throw new RuntimeException("数据库连接池初始化失败", e);
        }
	}
	
	private void registerTypeHandlers(Configuration configuration){
		TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
		// The override swaps a null parameter for an empty string, a date placeholder or a time
		// placeholder depending on the declared JDBC type, then delegates to the normal
		// UnknownTypeHandler behaviour.
		registry.register(new UnknownTypeHandler(registry){
			@Override
			public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
				// Only VARCHAR, NVARCHAR, DATE and TIME get a substitute; a null with any other or
				// no JDBC type reaches the superclass unchanged.
				if(jdbcType == JdbcType.VARCHAR || jdbcType == JdbcType.NVARCHAR){
					if(parameter == null)
						parameter = "";
				}else if(jdbcType == JdbcType.DATE){
					if(parameter == null)
						parameter = SysDateHelper.dateNull();
				}else if(jdbcType == JdbcType.TIME){
					if(parameter == null)
						parameter = SysTimeHelper.timeNull();
				}
				// After substitution the value is non-null, so the superclass writes it through a
				// handler chosen from its runtime class instead of setting SQL NULL.
				super.setParameter(ps, i, parameter, jdbcType);
			}
		});
	}
	
	private void loadMappers(Configuration configuration) throws IOException{
		for(String mapperResouce : mapperResources){
			// Each resource is opened from the classpath and closed after parsing; a missing file
			// makes Resources throw IOException, which aborts construction.
			try(InputStream inputStream = Resources.getResourceAsStream(mapperResouce)){
				// The resource name serves as the mapper's resource id, and every mapper shares
				// the configuration's SQL fragment map.
				XMLMapperBuilder mapperParser = new XMLMapperBuilder(inputStream, configuration, mapperResouce, configuration.getSqlFragments());
				mapperParser.parse();
			}
		}
	}
	
	public static MyBatisUtils getInstance(){
		// The unlocked check avoids locking once the instance exists; the second check under the
		// class lock stops two threads that both saw null from building two factories.
		if(instance == null){
			synchronized (MyBatisUtils.class) {
				if(instance == null){
					instance = new MyBatisUtils();
				}
			}
		}
		return instance;
	}
	
	/**
	 * With autoCommit false the caller must commit and close the session itself; with true each
	 * statement commits on its own.
	 */
	public SqlSession openSession(boolean autoCommit){
		return this.sqlSessionFactory.openSession(autoCommit);
	}

	@SuppressWarnings("resource")
    public static Object selectOne(String statement, Object params) {
		SqlSession session = null;
		try {
			// The finally block closes the session so its pooled connection is returned even when
			// the query throws.
			session = MyBatisUtils.getInstance().openSession(true);
			// A null params selects the no-parameter overload rather than passing null as the
			// parameter object; MyBatis throws if the statement returns more than one row.
			if (params != null) {
				return session.selectOne(statement, params);
			} else {
			    return session.selectOne(statement);
			}
		} finally {
			if (session != null)
				session.close();
		}
	}
}
