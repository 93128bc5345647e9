/*
 * Turns extension packages or source directories into definitions. The two predicates tell the two
 * deployment forms apart.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.List;

/**
 * 方案扩展解析
 */
public interface SolutionExtensionResolver {

    /**
     * 解析方案扩展根目录下的方案扩展包和方案扩展源码目录，按方案名称排序
     */
    List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath);

    /**
     * Resolves a single package or directory into its definition.
     */
    SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath);

    /**
     * 是否为方案扩展包（.app.ext）
     */
    boolean isExtensionFile(File file);

    /**
     * 是否为方案扩展源码目录
     */
    boolean isExtensionDir(File file);
}
