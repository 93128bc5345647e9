/*
 * Keeps one DAO per data area in ObjectContainer. When a data area is created, a
 * DAOStatelessSessionImpl is registered for it unless a DAO is already present. When a data area
 * is disabled, its DAO is removed. Initialization and activation events are ignored.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

public class DataAreaListenerForDAOImpl implements DataAreaListener {
	private static Logger log = Logger.getLogger(DataAreaListenerForDAOImpl.class);
	public DataAreaListenerForDAOImpl() {
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
	}

	@Override
	public void onDataAreaCreated(String dataArea) {
		// Marks the data area in use on the switcher registered under that fixed key; the finally
		// block ends that use even if looking up or constructing the DAO throws.
		ObjectContainer.<DataAreaSwitcher> getInstance(DataAreaSwitcher.class,
				"6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		try {
			DAO dao = ObjectContainer.<DAO> getInstance(DAO.class, dataArea);
			// An existing DAO is kept, so repeated creation events for the same area do not
			// replace it.
			if (dao == null) {
				dao = new DAOStatelessSessionImpl(dataArea);
				ObjectContainer
						.registerInstance(DAO.class, dataArea, dao);
				log.info(String.format("账套%s的DAO已注册", dataArea));
			}
		} finally {
			// NOT FORGET THIS
			ObjectContainer.getInstance(DataAreaSwitcher.class,
					"6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
		}
	}

	@Override
	public void onDataAreaActivated(String dataArea) {

	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
		// After removal, a later onDataAreaCreated for this area registers a fresh DAO.
		ObjectContainer.removeInstance(DAO.class, dataArea);
	}
}
