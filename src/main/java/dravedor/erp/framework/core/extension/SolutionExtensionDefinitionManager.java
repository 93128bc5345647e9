/*
 * Manages solution extension definitions keyed by the name of the solution they extend.
 * reloadSolutionExtension refreshes a single entry after its package or directory changes.
 */
package dravedor.erp.framework.core.extension;

import java.util.List;

/**
 * 方案扩展定义管理，方案扩展按被扩展的方案名称区分
 */
public interface SolutionExtensionDefinitionManager {

    /**
     * 按方案名称获得方案扩展定义，不存在时返回null
     */
    SolutionExtensionDefinition getSolutionExtension(String solutionName);

    boolean solutionExtensionExists(String solutionName);

    List<SolutionExtensionDefinition> getSolutionExtensions();

    /**
     * 重新解析某个方案的扩展定义，扩展包和扩展目录都不存在时移除其定义
     */
    void reloadSolutionExtension(String solutionName);
}
