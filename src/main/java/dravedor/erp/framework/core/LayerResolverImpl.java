package dravedor.erp.framework.core;

import java.util.List;

public class LayerResolverImpl implements LayerResolver {

	@Override
	public List<LayerDefination> resolveLayers(String layersDir) {
		throw new UnsupportedOperationException("see issue: J4");
	}
}
