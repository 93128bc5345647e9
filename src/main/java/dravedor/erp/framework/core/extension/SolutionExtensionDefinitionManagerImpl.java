package dravedor.erp.framework.core.extension;

import java.util.List;

/**
 * 方案扩展定义管理，首次取用时解析方案扩展目录
 */
public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {
    private List<SolutionExtensionDefinition> solutionExtensions;

    @Override
    public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
        for (SolutionExtensionDefinition solutionExtension : getSolutionExtensions()) {
            if (solutionExtension.getSolutionName().equals(solutionName)) {
                return solutionExtension;
            }
        }
        return null;
    }

    @Override
    public boolean solutionExtensionExists(String solutionName) {
        return getSolutionExtension(solutionName) != null;
    }

    @Override
    public synchronized List<SolutionExtensionDefinition> getSolutionExtensions() {
        if (solutionExtensions == null) {
            solutionExtensions = resolveSolutionExtensions();
        }
        return solutionExtensions;
    }

    //解析方案扩展目录中的app.ext包和源码目录
    private List<SolutionExtensionDefinition> resolveSolutionExtensions() {
        throw new UnsupportedOperationException("see issue: J5");
    }
}
