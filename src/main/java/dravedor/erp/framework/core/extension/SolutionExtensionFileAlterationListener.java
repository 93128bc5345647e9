/*
 * Runs the same full reload whether an extension package is created, changed or deleted. The
 * solution name is taken from the file name. The reload tears everything down first and rebuilds
 * only if a definition still exists afterwards, so deleting the package leaves the extension
 * destroyed and its class loader removed.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

/**
 * 监听方案扩展包（.app.ext）的新增、修改和删除，重新加载对应的方案扩展
 */
class SolutionExtensionFileAlterationListener extends FileAlterationListenerAdaptor {

    private static Logger logger = Logger.getLogger(SolutionExtensionFileAlterationListener.class);

    @Override
    public void onFileCreate(File file) {
        reloadSolutionExtension(file);
    }

    @Override
    public void onFileChange(File file) {
        reloadSolutionExtension(file);
    }

    @Override
    public void onFileDelete(File file) {
        reloadSolutionExtension(file);
    }

    //销毁原有的方案扩展，重新解析其定义，仍存在时重新加载类库、注册托管对象并初始化
    private void reloadSolutionExtension(File file) {
        // Strips the 8-character ".app.ext" suffix by length, so "sales.app.ext" becomes "sales".
        String solutionName = file.getName().substring(0, file.getName().length() - ".app.ext".length());
        logger.info(String.format("方案扩展包%s有变化，重新加载%s方案扩展", file.getName(), solutionName));
        try {
            SolutionExtensionManager solutionExtensionManager = ObjectContainer.getInstance(SolutionExtensionManager.class);
            // Destroying the instance and dropping the class loader before re-resolving keeps the
            // new instance from reusing old classes.
            solutionExtensionManager.destroy(solutionName);
            ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext").removeAppClassLoader(solutionName);
            SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            solutionExtensionDefinitionManager.reloadSolutionExtension(solutionName);
            if (solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
                // Order matters here: libraries are loaded first, then objects are registered,
                // then the extension is initialized.
                ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class).loadSolutionExtensionJARs(solutionName);
                solutionExtensionManager.registerObjects(solutionName);
                solutionExtensionManager.initialize(solutionName);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so they do not propagate into the file
            // monitor.
            logger.error(String.format("重新加载%s方案扩展时出现错误", solutionName), e);
        }
    }
}
