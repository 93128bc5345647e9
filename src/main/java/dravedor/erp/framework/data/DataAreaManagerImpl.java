package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 账套管理器，同时作为账套切换器注册到容器
 * 
 */
public class DataAreaManagerImpl implements DataAreaManager, DataAreaSwitcher {
	private Map<String, DataArea> dataAreas = Collections.synchronizedMap(new LinkedHashMap<String, DataArea>());

	public DataAreaManagerImpl() {
		// 加载WEB-INF/config/dataArea下已有的账套: see issue: J14
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF", this);
	}

	@Override
	public Collection<DataArea> getDataAreas() {
		synchronized (dataAreas) {
			return Collections.unmodifiableList(new ArrayList<DataArea>(dataAreas.values()));
		}
	}

	@Override
	public DataArea getDataArea(String dataArea) {
		return dataAreas.get(dataArea);
	}

	@Override
	public synchronized void enableDataArea(String dataArea) {
		DataArea dataAreaObject = dataAreas.get(dataArea);
		if (dataAreaObject == null) {
			File configFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
					"WEB-INF/config/dataArea/dataArea." + dataArea + ".xml");
			dataAreaObject = new DataArea(dataArea, configFile);
			dataAreas.put(dataArea, dataAreaObject);
		}
		dataAreaObject.setMgtStatus(DataAreaMgtStatus.Enabled);
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		DataAreaHelper.startUsingDataArea(dataArea);
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		DataAreaHelper.endUsingDataArea(dataArea);
	}
}
