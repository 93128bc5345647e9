/*
 * When a data area is created, it switches to that area, registers a Hibernate session factory
 * keyed by the area name if none exists yet, and sets the area's three URLs. The other three
 * events are ignored.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 账套组件,主要职责是:
 * 1. 为每一个账套注册相应的资源存取组件（比如Hibernate）
 * 2. 为每一个账套注册相应的访问URL
 * 
 */
public class DataAreaListenerForBasicConfigImpl implements DataAreaListener {
	@Override
	public void onDataAreaCreated(String dataArea) {
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		try {
			// Hibernate
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea);
			// The null check keeps an existing factory registration, so a repeated created event
			// does not replace it.
			if (sessionFactory == null) {
				sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea);
				ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea, sessionFactory);
			}
			// URL
			DataArea dataAreaObject = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
			// The {baseURL} token is stored literally; nothing in this class substitutes it.
			dataAreaObject.setServiceURL("{baseURL}/DravedorERP");
			dataAreaObject.setMessageURL("{baseURL}/DravedorERP/messagebroker/streamingamf");
			dataAreaObject.setResourceURL("{baseURL}/DravedorERP/resource");
		} finally {
			// Ending the switch in finally restores the previous scope even if factory creation or
			// the lookup fails.
			ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
		}
	}

	@Override
	public void onDataAreaActivated(String dataArea) {
	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
	}
}
