/*
 * Layer repository at the fixed path Project/Server/Layers under the framework root directory.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 文件系统中的层仓库：&lt;g3.dir&gt;/Project/Server/Layers
 */
public class LayerRepositoryFilesystemImpl implements LayerRespository {

	@Override
	public File getLayersRoot() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/Layers");
	}
}
