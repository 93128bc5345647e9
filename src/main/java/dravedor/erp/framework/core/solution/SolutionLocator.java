/*
 * Resolves a solution name to the files and directories that make up that solution: its root, its
 * package or source file, and its model, binary, GOT, resource, source, client source, classes and
 * lib directories.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案定位，方案位于层根目录的app目录下
 */
public interface SolutionLocator {

    File getSolutionsRoot();

    File getSolutionRootDir(String solutionName);

    /**
     * 方案包或方案源码目录，都不存在时返回null
     */
    File getSolutionFile(String solutionName);

    File getSolutionModelDir(String solutionName);

    File getSolutionBinaryDir(String solutionName);

    File getSolutionGOTDir(String solutionName);

    File getSolutionResourceDir(String solutionName);

    File getSolutionSourceRootDir(String solutionName);

    File getSolutionSourceDir(String solutionName);

    File getSolutionClientSourceRootDir(String solutionName);

    File getSolutionClientSourceDir(String solutionName);

    File getSolutionClassesDir(String solutionName);

    File getSolutionLibDir(String solutionName);
}
