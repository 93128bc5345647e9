/*
 * Resolves the solutions root on the first getSolutions call and caches the list. Name lookups and
 * existence checks scan that cached list.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 方案定义管理，首次取用时解析方案目录
 */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {
    private List<SolutionDefinition> solutions;

    @Override
    public SolutionDefinition getSolution(String solutionName) {
        for (SolutionDefinition solution : getSolutions()) {
            // If names repeat, the first match wins.
            if (solution.getSolutionName().equals(solutionName)) {
                return solution;
            }
        }
        return null;
    }

    @Override
    public synchronized List<SolutionDefinition> getSolutions() {
        // Because the method is synchronized, concurrent first calls resolve only once, and the
        // cache is never refreshed afterwards.
        if (solutions == null) {
            solutions = resolveSolutions();
        }
        return solutions;
    }

    @Override
    public boolean solutionExists(String solutionName) {
        return getSolution(solutionName) != null;
    }

    //解析方案目录中的方案包和源码目录
    private List<SolutionDefinition> resolveSolutions() {
        File solutionsRoot = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
        // A missing root gives an empty list, which is cached like any other result.
        if (!solutionsRoot.isDirectory()) {
            return new ArrayList<SolutionDefinition>();
        }
        return ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(solutionsRoot.getAbsolutePath());
    }
}
