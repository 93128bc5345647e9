/*
 * Hands out temporary record ids that count up from 100000000; synchronization keeps concurrent
 * calls from getting the same id.
 */
package dravedor.erp.gotmodel.table;

public class RecIdManagerForTmpImpl implements RecIdManagerForTmp {
	private Long nextRecIdCounter = new Long(100000000); // 初始状态的计数器，以保留1亿以内的Id

	@Override
	public synchronized long getNextRecId() {
		long ret =  nextRecIdCounter;
		nextRecIdCounter++;
		return ret;
	}
}
