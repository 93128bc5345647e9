package dravedor.erp.framework.resource;

/**
 * 资源项
 *
 */
public interface ResourceItem {

    /**
     * 资源名称（路径最后一段）
     */
    String getName();

    /**
     * 以/开头的资源路径
     */
    String getPath();

    /**
     * 最后修改时间（毫秒）
     */
    long lastModified();

    /**
     * 大小（字节）
     */
    long size();
}
