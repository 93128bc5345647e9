/*
 * Builds the class loader for one solution extension and fills it with that extension's code.
 * loadSolutionExtensionJARs checks that the extension is defined and replaces any app class loader
 * already registered under the solution name in the "ext" layer loader. It then calls
 * addDependencyJars and addExtensionRepository, in that order. Both helpers look up the definition
 * and the new loader again through ObjectContainer, so they depend on the public method having
 * registered the loader first. Failed URL conversions in either helper surface as ERPException.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;

public class SolutionExtensionLibraryLoaderImpl implements SolutionExtensionLibraryLoader {

    private static Logger logger = Logger.getLogger(SolutionExtensionLibraryLoaderImpl.class);

    @Override
    public void loadSolutionExtensionJARs(String solutionName) {
        logger.info(String.format("加载%s应用扩展Jar包与依赖文件", solutionName));

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
                .getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        // Checked up front so an unknown name fails with a message before any class loader is
        // touched; the helpers do not repeat this check and read the definition directly.
        if (solutionExtensionDefinition == null) {
            throw new ERPException(String.format("方案%s扩展不存在", solutionName));
        }

        LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer
                .getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
        LayerAppClassLoader solutionExtensionClassLoader = solutionExtensionLayerClassLoader
                .getAppClassLoader(solutionName);
        // A loader left from an earlier load of the same solution is removed and replaced by a
        // freshly constructed one, so reloading an extension does not keep adding to the previous
        // loader.
        if (solutionExtensionClassLoader != null) {
            logger.warn(String.format("方案扩展层%s方案扩展类加载器重复，已移除", solutionName));
            solutionExtensionLayerClassLoader.removeAppClassLoader(solutionName);
        }
        solutionExtensionClassLoader = new LayerAppClassLoader(
                solutionExtensionLayerClassLoader, solutionName);
        solutionExtensionLayerClassLoader.addAppClassLoader(solutionExtensionClassLoader);

        // The thread's context class loader is set to the shared layer loader, not to the
        // per-solution loader created just above.
        Thread.currentThread().setContextClassLoader(solutionExtensionLayerClassLoader);

        addDependencyJars(solutionName);
        addExtensionRepository(solutionName);
    }

    private void addDependencyJars(String solutionName) {
        try {
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
                    .getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            LayerAppClassLoader solutionExtensionClassLoader = ObjectContainer
                    .getInstance(ClassLoaderManager.class).getLayerClassLoader("ext")
                    .getAppClassLoader(solutionName);

            logger.debug(String.format("加载%s方案扩展的依赖的Jar包", solutionName));
            // Only regular files ending in .jar directly inside the definition's binary dir/lib
            // are taken. listFiles returns null when that dir is missing or unreadable, and this
            // counts as zero jars rather than an error. Jars are added in listFiles order, which
            // is not sorted.
            File[] jarFiles = new File(solutionExtensionDefinition.getExtensionBinaryDir(), "lib")
                    .listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isFile() && file.getName().endsWith(".jar");
                        }
                    });
            if (jarFiles != null) {
                for(File jar : jarFiles){
                    solutionExtensionClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            logger.debug(String.format("%s方案扩展共加载了%s个依赖的Jar包",
                    solutionName, jarFiles == null ? 0 : jarFiles.length));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案扩展依赖的JAR包失败！", solutionName), e);
        }
    }

    private void addExtensionRepository(String solutionName) {
        try {
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
                    .getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            LayerAppClassLoader solutionExtensionClassLoader = ObjectContainer
                    .getInstance(ClassLoaderManager.class).getLayerClassLoader("ext")
                    .getAppClassLoader(solutionName);

            // Source mode needs the compiled classes dir from the locator and fails if it is
            // absent. Package mode adds <solutionName>.ext.jar from the definition's binary dir
            // without checking that the file exists; for example, solution crm gives crm.ext.jar.
            // Any other mode adds nothing.
            if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                File classesDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
                        .getSolutionExtensionClassesDir(solutionName);
                if (!classesDir.exists() || !classesDir.isDirectory()) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("方案扩展%s为源码形式部署，不存在编译输出目录classes", solutionName));
                }
                logger.debug(String.format("加载%s方案扩展的字节码%s", solutionName, classesDir.getAbsolutePath()));
                solutionExtensionClassLoader.addRepository(classesDir.toURI().toURL().toString());
            } else if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
                String solutionExtensionJar = solutionName + ".ext.jar";
                logger.debug(String.format("加载%s方案扩展的Jar包%s", solutionName, solutionExtensionJar));
                File solutionExtensionJarFile = new File(solutionExtensionDefinition.getExtensionBinaryDir(), solutionExtensionJar);
                solutionExtensionClassLoader.addRepository(solutionExtensionJarFile.toURI().toURL().toString());
            }
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案扩展的JAR包失败！", solutionName), e);
        }
    }
}
