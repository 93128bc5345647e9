/*
 * Delegates to whichever layer repository is registered in ObjectContainer, so the root may be
 * local or fetched.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位：层根目录由注册的层仓库提供
 */
public class LayerLocatorImpl implements LayerLocator {

	@Override
	public File getLayersRoot() {
		return ObjectContainer.getInstance(LayerRespository.class).getLayersRoot();
	}
}
