package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案解析
 */
public interface SolutionResolver {

    /**
     * 是否为方案包（.app）
     */
    boolean isSolutionFile(File file);

    /**
     * 是否为方案源码目录
     */
    boolean isSolutionDir(File file);
}
