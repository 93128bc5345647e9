package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.List;

/**
 * 方案解析
 */
public interface SolutionResolver {

    /**
     * 解析方案根目录下的方案包和方案源码目录，按名称排序
     */
    List<SolutionDefinition> resolveSolutions(String solutionsPath);

    /**
     * 是否为方案包（.app）
     */
    boolean isSolutionFile(File file);

    /**
     * 是否为方案源码目录
     */
    boolean isSolutionDir(File file);
}
