/*
 * Keeps a static registry of record caches, one per table and field pair, built from an XML file,
 * and stores, fetches and drops records in them by key. init must run before the other methods,
 * because it creates the map and fills it only from entries whose enable attribute is "true". add,
 * get and remove each return null when any argument is null or when no cache is registered for the
 * pair, so a miss and an unconfigured pair look the same to callers.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DravedorRecordCacheManager {
	/**
	 * Stays null until init runs, so a call to add, get or remove before init fails with a
	 * NullPointerException at map.get.
	 */
	private static Map<String, DravedorRecordCache> map;

	public static void init() {
		map = new HashMap<>();

		String path = ObjectContainer.getInstance(DravedorEnvironment.class)
				.getContainerDir().getAbsolutePath()
				+ "/WEB-INF/hibernate/cache/FindRecord.xml";
		Document doc = FileIOXML.loadDocument(path);
		// When no document is loaded, init stops with the map empty, and every later lookup
		// misses.
		if (doc == null)
			return;
		List<Element> list = doc.getRootElement().elements();
		for (Element node : list)
			if ("true".equals(node.attributeValue("enable"))) {
				DravedorRecordCache cache = new DravedorRecordCache();
				cache.table = node.attributeValue("table");
				cache.field = node.attributeValue("field");
				cache.init();
				// The key joins table and field with a comma, so table "Item" and field "code"
				// give "Item,code"; add, get and remove rebuild this exact string.
				map.put(cache.table + "," + cache.field, cache);
			}
	}

	public static DravedorRecord add(String table, String field, String key,
			DravedorRecord record) {
		if (table == null || field == null || key == null)
			return null;

		DravedorRecordCache cache = map.get(table + "," + field);
		if (cache == null)
			return null;

		DravedorRecordCacheRecord cacheRecord = new DravedorRecordCacheRecord();
		cacheRecord.key = key;
		cacheRecord.record = record;
		cacheRecord.createdTime = System.currentTimeMillis();
		cacheRecord.lastCallTime = cacheRecord.createdTime;
		// Overwrites any earlier entry under the same key; the created time and the last-call time
		// start out equal.
		cache.records.put(key, cacheRecord);

		// Returns the record passed in, not the entry it may have replaced.
		return record;
	}

	public static DravedorRecord remove(String table, String field, String key) {
		if (table == null || field == null || key == null)
			return null;

		DravedorRecordCache cache = map.get(table + "," + field);
		if (cache == null)
			return null;

		DravedorRecordCacheRecord cacheRecord = cache.records.remove(key);
		if (cacheRecord == null)
			return null;

		return cacheRecord.record;
	}

	public static DravedorRecord get(String table, String field, String key) {
		if (table == null || field == null || key == null)
			return null;

		DravedorRecordCache cache = map.get(table + "," + field);
		if (cache == null)
			return null;

		DravedorRecordCacheRecord cacheRecord = cache.records.get(key);
		if (cacheRecord != null) {
			// Only a hit refreshes lastCallTime; the stored record itself is returned unchanged.
			cacheRecord.lastCallTime = System.currentTimeMillis();
			return cacheRecord.record;
		}
		return null;
	}

	public static Map<String, DravedorRecordCache> getMap() {
		return map;
	}

}
