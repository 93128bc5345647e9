/*
 * Loads the JAR libraries of one solution's extension. The reload path calls it after the
 * definition has been refreshed.
 */
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展类库加载
 */
public interface SolutionExtensionLibraryLoader {

    void loadSolutionExtensionJARs(String solutionName);
}
