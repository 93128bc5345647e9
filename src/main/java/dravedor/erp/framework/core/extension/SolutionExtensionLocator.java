/*
 * Maps a solution name to the paths of its extension under the ext root. These run from the
 * package or source directory down to the model, source, compiled-class and library locations.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展定位，方案扩展位于层根目录的ext目录下
 */
public interface SolutionExtensionLocator {

    File getSolutionExtensionsRoot();

    File getSolutionExtensionRoot(String solutionName);

    /**
     * 方案扩展包或方案扩展源码目录，都不存在时返回null
     */
    File getSolutionExtensionFile(String solutionName);

    File getSolutionExtensionModelDir(String solutionName);

    File getSolutionExtensionBinaryDir(String solutionName);

    File getSolutionExtensionGOTDir(String solutionName);

    File getSolutionExtensionResourceDir(String solutionName);

    File getSolutionExtensionSourceRootDir(String solutionName);

    File getSolutionExtensionSourceDir(String solutionName);

    File getSolutionExtensionClientSourceRootDir(String solutionName);

    File getSolutionExtensionClientSourceDir(String solutionName);

    File getSolutionExtensionClassesDir(String solutionName);

    File getSolutionExtensionLibDir(String solutionName);
}
