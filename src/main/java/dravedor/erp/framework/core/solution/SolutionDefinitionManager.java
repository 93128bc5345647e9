/*
 * Finds one solution definition by name, lists all of them, or tests whether a name exists.
 */
package dravedor.erp.framework.core.solution;

import java.util.List;

/**
 * 方案定义管理
 */
public interface SolutionDefinitionManager {

    /**
     * 按方案名称获得方案定义，不存在时返回null
     */
    SolutionDefinition getSolution(String solutionName);

    List<SolutionDefinition> getSolutions();

    boolean solutionExists(String solutionName);
}
