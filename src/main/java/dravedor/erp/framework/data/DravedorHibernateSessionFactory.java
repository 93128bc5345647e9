/*
 * Exposes the Hibernate SessionFactory built for one data area.
 */
package dravedor.erp.framework.data;

import org.hibernate.SessionFactory;

/**
 * 账套的Hibernate会话工厂，每个账套一个
 * 
 */
public interface DravedorHibernateSessionFactory {
	SessionFactory getSessionFactory();
}
