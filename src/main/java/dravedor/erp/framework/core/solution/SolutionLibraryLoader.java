/*
 * Declares one operation that loads a named solution's JAR libraries.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案类库加载
 */
public interface SolutionLibraryLoader {

    void loadSolutionJARs(String solutionName);
}
