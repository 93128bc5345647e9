/*
 * Lists data areas, looks one up by name, and enables one.
 */
package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 账套管理器，管理系统中存在的账套
 * 
 */
public interface DataAreaManager {
	Collection<DataArea> getDataAreas();

	DataArea getDataArea(String dataArea);

	void enableDataArea(String dataArea);
}
