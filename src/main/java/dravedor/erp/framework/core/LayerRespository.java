package dravedor.erp.framework.core;

/**
 * 层仓库：层文件的存放位置，可配置为文件系统、MinIO或实现本接口的类
 */
public interface LayerRespository {
}
