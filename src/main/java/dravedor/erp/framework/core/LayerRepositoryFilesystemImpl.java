package dravedor.erp.framework.core;

/**
 * 文件系统中的层仓库
 */
public class LayerRepositoryFilesystemImpl implements LayerRespository {
}
