package dravedor.erp.framework.core;

import java.io.File;

public class LayerLocatorImpl implements LayerLocator {

	@Override
	public File getLayersRoot() {
		throw new UnsupportedOperationException("see issue: J4");
	}
}
