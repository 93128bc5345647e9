/*
 * Loads the single row of a parameter table by querying all its records, returning null when the
 * table is empty and throwing a warning with the table label when it holds more than one row.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.List;

public class SingleParmHelper {
	public static <T extends DravedorRecord> T getParm(Class<T> recordClass) {
		DravedorRecord _parm = null;
		if (_parm == null) {
			String hql = "from "
					+ MappingUtils.getMappingEntityName(recordClass);
			// Fetching at most two rows is enough to detect a second row without loading the whole
			// table.
			List<T> list = DAOHelper.getRecordList(recordClass, hql, 0, 2);
			if (list.size() == 0)
				return null;
			if (list.size() > 1) {
				String entityName = ObjectContainer.getInstance(
						LayeredGOTEntityManager.class).getEntityName(
						recordClass);
				throw new ERPException(ERPExceptionType.WARN, "参数表不唯一:"
						+ GOTHelper.getTableLabel(entityName));
			}
			_parm = list.get(0);
		}
		return (T) _parm;
	}
}
