package dravedor.erp.framework.core;

/**
 * MinIO中的层仓库
 */
public class LayerRespositoryMinIOImpl implements LayerRespository {
}
