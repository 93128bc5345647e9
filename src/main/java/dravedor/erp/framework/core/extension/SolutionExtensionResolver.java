package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展解析
 */
public interface SolutionExtensionResolver {

    /**
     * 是否为方案扩展包（.app.ext）
     */
    boolean isExtensionFile(File file);

    /**
     * 是否为方案扩展源码目录
     */
    boolean isExtensionDir(File file);
}
