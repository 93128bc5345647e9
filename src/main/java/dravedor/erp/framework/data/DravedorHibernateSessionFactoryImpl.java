package dravedor.erp.framework.data;

/**
 * 基于账套配置文件中hibernate-configuration/session-factory的Hibernate会话工厂
 * 
 */
public class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory {
	private String dataArea;

	public DravedorHibernateSessionFactoryImpl(String dataArea) {
		// 构建Hibernate SessionFactory: see issue: J14
		this.dataArea = dataArea;
	}
}
