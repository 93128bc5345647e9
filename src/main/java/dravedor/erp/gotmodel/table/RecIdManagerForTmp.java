/*
 * Declares a single source of the next recId for temporary records.
 */
package dravedor.erp.gotmodel.table;

/**
 * 临时记录的RecId分配器
 * 
 */
public interface RecIdManagerForTmp {
	long getNextRecId();
}
