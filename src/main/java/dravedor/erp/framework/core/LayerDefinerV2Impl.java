package dravedor.erp.framework.core;

public class LayerDefinerV2Impl implements LayerDefiner {
}
