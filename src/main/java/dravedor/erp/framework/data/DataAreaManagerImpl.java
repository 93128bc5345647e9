/*
 * Keeps the system's data areas in an insertion-ordered synchronized map. The map is loaded at
 * construction from dataArea.<name>.xml files under the container's WEB-INF/config/dataArea, and
 * it gains an entry when an unknown name is enabled. The class also acts as the thread's data area
 * switcher by delegating to DataAreaHelper.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 账套管理器，同时作为账套切换器注册到容器
 * 
 */
public class DataAreaManagerImpl implements DataAreaManager, DataAreaSwitcher {
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);
	/**
	 * Order matters: DataAreaHelper treats the first entry as the default data area.
	 */
	private Map<String, DataArea> dataAreas = Collections.synchronizedMap(new LinkedHashMap<String, DataArea>());

	public DataAreaManagerImpl() {
		// 加载WEB-INF/config/dataArea下已有的账套
		File[] configFiles = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"WEB-INF/config/dataArea").listFiles((dir, fileName) -> fileName.startsWith("dataArea.") && fileName.endsWith(".xml"));
		if (configFiles != null) {
			// Sorting by file name fixes the load order and thus the default; dataArea.a.xml loads
			// before dataArea.b.xml.
			Arrays.sort(configFiles);
			for (File configFile : configFiles) {
				// Example: dataArea.demo.xml yields the name demo.
				String dataArea = configFile.getName().substring("dataArea.".length(), configFile.getName().length() - ".xml".length());
				dataAreas.put(dataArea, new DataArea(dataArea, configFile));
				log.info(String.format("已加载账套%s：%s", dataArea, dataAreas.get(dataArea).getMgtStatus()));
			}
		}
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF", this);
	}

	@Override
	public Collection<DataArea> getDataAreas() {
		// Iterating a synchronized map needs its lock, and callers get a read-only snapshot.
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
		dataAreaObject.setRunningStatus(DataAreaRunningStatus.Running);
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
