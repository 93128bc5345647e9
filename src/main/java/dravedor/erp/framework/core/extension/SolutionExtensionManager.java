/*
 * Drives extension instances by solution name. The reload path calls destroy(name), then
 * registerObjects, then initialize.
 */
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展实例管理
 */
public interface SolutionExtensionManager {

    void registerObjects(String solutionName);

    void initialize(String solutionName);

    void destroy();

    void destroy(String solutionName);

    SolutionExtension getSolutionExtension(String solutionName);
}
