/*
 * Stamps audit fields on records before insert and update, following the record-change mode of the
 * table that is looked up from the record's class, and flattens query results into maps. The
 * Session modes write the current user session id, the DateTimeBy modes write date, time and user
 * id, and DateTimeBySession does both. On insert the modified fields copy the created ones, so a
 * new record starts with equal created and modified values.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordUtil {
	public static void prepareDoInsert(DravedorRecord record) {
		// A null record is skipped here; prepareDoUpdate has no such check.
		if (record == null)
			return;

		String tableName = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).getEntityName(
						record.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);

		GOT_Property_RecordCM recordCM = table.getRecordCM();
		if (recordCM == GOT_Property_RecordCM.DateTimeBySession ||
				recordCM == GOT_Property_RecordCM.Session)
		{
			String sessionId = UserSession.current().getUserSessionId();
			record.setCreatedSessionId(sessionId);
			record.setModifiedSessionId(record.getCreatedSessionId());
		}
		if (recordCM == GOT_Property_RecordCM.DateTimeBy ||
				recordCM == GOT_Property_RecordCM.DateTimeBySession)
		{
			// A single clock reading feeds both the date and the time, so the two describe the
			// same instant.
			long currentTime = System.currentTimeMillis();
			record.setCreatedDate(SysDateHelper.simpleDate(currentTime));
			record.setCreatedTime(SysTimeHelper.simpleTime(currentTime));
			record.setCreatedBy(UserSession.current().getUserId());
			// The modified values copy the created ones instead of reading the clock again, so
			// they match exactly.
			record.setModifiedDate(record.getCreatedDate());
            record.setModifiedTime(record.getCreatedTime());
			record.setModifiedBy(record.getCreatedBy());
		}
	}

	public static void prepareDoUpdate(DravedorRecord record) {
		String tableName = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).getEntityName(
						record.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);

		GOT_Property_RecordCM recordCM = table.getRecordCM();
		if (recordCM == GOT_Property_RecordCM.DateTimeBySession ||
				recordCM == GOT_Property_RecordCM.Session)
		{
			String sessionId = UserSession.current().getUserSessionId();
			record.setModifiedSessionId(sessionId);
		}
		if (recordCM == GOT_Property_RecordCM.DateTimeBy ||
				recordCM == GOT_Property_RecordCM.DateTimeBySession)
		{
			long currentTime = System.currentTimeMillis();
			record.setModifiedDate(SysDateHelper.simpleDate(currentTime));
			record.setModifiedTime(SysTimeHelper.simpleTime(currentTime));
			record.setModifiedBy(UserSession.current().getUserId());
		}
	}

	public static final List<Object> convertRecordListToMapList(
			List<Object> recordList, ArrayList<String> aliasList,
			List<String> names) {
		List<Object> mapList = new ArrayList<Object>();
		// A null result list gives an empty list rather than null.
		if (recordList != null) {
			// With one alias each row is a single object; otherwise each row is an Object[] with
			// one element per alias, converted in place, and that same array is added. A null
			// element becomes an empty map, so a row [rec, null] yields [map, {}].
			if (aliasList.size() == 1) {
				for (Object record : recordList)
					mapList.add(convertToMap(record, names));
			} else {
				for (Object row : recordList) {
					Object[] records = (Object[]) row;
					int length = records.length;
					for (int i = 0; i < length; i++) {
						if (records[i] == null)
							records[i] = new HashMap<String, Object>();
						else
							records[i] = convertToMap(records[i], names);
					}
					mapList.add(records);
				}
			}
		}
		return mapList;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> convertToMap(Object record,
			List<String> names) {
		// A record converts itself, and a map is returned as it is; only a plain Object[] is
		// zipped with names.
		if (record instanceof DravedorRecord)
			return ((DravedorRecord) record).castToMap();
		else if (record instanceof Map)
			return (Map<String, Object>) record;
		else if (record instanceof Object[]) {
			Object[] values = (Object[]) record;
			Map<String, Object> map = new HashMap<String, Object>();
			// Pairs are built by position over names, so values needs at least as many elements;
			// names [id, name] with values [7, "A"] gives {id=7, name=A}.
			int length = names.size();
			for (int i = 0; i < length; i++)
				map.put(names.get(i), values[i]);
			return map;
		} else
			throw new ERPException(ERPExceptionType.WARN,
					"record type undefined");
	}
}
