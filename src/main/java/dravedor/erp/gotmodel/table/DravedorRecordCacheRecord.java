/*
 * One cached record with its key, its creation time and its last access time.
 */
package dravedor.erp.gotmodel.table;

/**
 * 缓存中的一条记录
 * 
 */
public class DravedorRecordCacheRecord {
	public String key;
	public DravedorRecord record;
	public long createdTime;
	public long lastCallTime;
}
