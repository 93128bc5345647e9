/*
 * Holds records cached for one table and field, keyed by string; records stays null until init
 * assigns a new ConcurrentHashMap.
 */
package dravedor.erp.gotmodel.table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按（表，字段）缓存的记录，见WEB-INF/hibernate/cache/FindRecord.xml
 * 
 */
public class DravedorRecordCache {
	public String table;
	public String field;
	public Map<String, DravedorRecordCacheRecord> records;

	public void init() {
		records = new ConcurrentHashMap<String, DravedorRecordCacheRecord>();
	}
}
