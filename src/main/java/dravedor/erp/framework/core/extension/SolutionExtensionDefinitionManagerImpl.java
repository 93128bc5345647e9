/*
 * Keeps a name-sorted list of solution extension definitions, built on first use from the
 * extension root that SolutionExtensionLocator returns and parsed by SolutionExtensionResolver,
 * both taken from ObjectContainer. Lookups by name scan that list. reloadSolutionExtension builds
 * a new list without the named entry and, if the locator still finds its file, adds a freshly
 * resolved definition. Every method that reads or writes the field goes through the two
 * synchronized methods.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 方案扩展定义管理，首次取用时解析方案扩展目录
 */
public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {
    /**
     * Null until the first read; each reload assigns a new list object instead of editing the
     * current one.
     */
    private List<SolutionExtensionDefinition> solutionExtensions;

    @Override
    public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
        // Goes through the synchronized getter, so the first lookup triggers resolving; the first
        // exact, case-sensitive name match wins, and null means no such extension.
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

    @Override
    public synchronized void reloadSolutionExtension(String solutionName) {
        List<SolutionExtensionDefinition> reloaded = new ArrayList<SolutionExtensionDefinition>(getSolutionExtensions());
        reloaded.removeIf(solutionExtension -> solutionExtension.getSolutionName().equals(solutionName));
        //原有的方案扩展已销毁，解析出错时不再保留其定义
        solutionExtensions = new ArrayList<SolutionExtensionDefinition>(reloaded);
        // The locator may return null when the extension is gone, and then the entry simply stays
        // removed.
        File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solutionName);
        if (solutionExtensionFile != null) {
            reloaded.add(ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionFile));
            // The new entry was appended at the end, so the list is re-sorted to keep the name
            // order that resolveSolutionExtensions produces.
            reloaded.sort(Comparator.comparing(SolutionExtensionDefinition::getSolutionName));
        }
        solutionExtensions = reloaded;
    }

    //解析方案扩展目录中的app.ext包和源码目录
    private List<SolutionExtensionDefinition> resolveSolutionExtensions() {
        File solutionExtensionsRoot = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
        // A missing root, or a root that is a plain file, yields an empty mutable list instead of
        // an error.
        if (!solutionExtensionsRoot.isDirectory()) {
            return new ArrayList<SolutionExtensionDefinition>();
        }
        return ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtensions(solutionExtensionsRoot.getAbsolutePath());
    }
}
