/*
 * Builds a class loader for one solution under the "app" layer loader and fills it with that
 * solution's code. loadSolutionJARs drops any loader already registered under the name and
 * registers a new one. It makes the layer loader the thread's context loader, then adds the jars
 * from the binary lib directory, then the solution's own classes directory or jar. The two private
 * helpers look the loader up again by name, so they only work after loadSolutionJARs has
 * registered it.
 */
package dravedor.erp.framework.core.solution;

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

public class SolutionLibraryLoaderImpl implements SolutionLibraryLoader{
    private static Logger log = Logger.getLogger(SolutionLibraryLoaderImpl.class);
    //添加方案的依赖包和方案包
    @Override
    public void loadSolutionJARs(String solutionName) {
        log.info(String.format("加载%s方案Jar包和依赖文件", solutionName));
        //获取方案定义
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        //获取方案层类加载器
        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
        // A loader already registered under this name means the solution is being loaded again; it
        // is removed rather than reused, so the steps below always work on a newly constructed
        // loader.
        LayerAppClassLoader solutionClassLoader = solutionLayerClassLoader.getAppClassLoader(solutionName);
        if(solutionClassLoader !=null){
            log.warn(String.format("方案层%s方案类加载器重复，已移除", solutionName));
            solutionLayerClassLoader.removeAppClassLoader(solutionName);
        }
        solutionClassLoader = new LayerAppClassLoader(solutionLayerClassLoader,solutionDefinition.getSolutionName());
        // Registration must come before the helper calls, because each helper fetches the loader
        // through getAppClassLoader(solutionName) instead of receiving it as a parameter.
        solutionLayerClassLoader.addAppClassLoader(solutionClassLoader);
        //设置线程类加载器
        Thread.currentThread().setContextClassLoader(solutionLayerClassLoader);
        // Dependency jars are added first and the solution's own classes or jar second.
        this.addDependencyJars(solutionName);
        //加载方案
        this.addSolutionRepository(solutionName);
    }

    private void addDependencyJars(String solutionName){
        try {
            //获取方案定义
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            //获取方案层类加载器
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
            log.debug(String.format("加载%s方案的依赖的Jar包", solutionName));
            //加载方案依赖的jar包
            File[] files = new File(solutionDefinition.getSolutionBinaryDir(), "lib").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().endsWith(".jar");
                }
            });
            // listFiles returns null when lib is missing or is not a directory, so a solution
            // without dependencies loads zero jars instead of failing.
            if(files != null) {
                for(File jar : files){
                    solutionClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            log.info(String.format("%s方案共加载了%s个依赖的Jar包", solutionName, files==null ? 0 : files.length));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案依赖的JAR包失败！",solutionName),e);
        }
    }

    private void addSolutionRepository(String solutionName){
        try {
            //获取方案定义
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            //获取方案层类加载器
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
            //判断方案部署方式。源码部署加载字节码，包部署加载jar
            if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                File classesDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solutionName);
                if(!classesDir.exists() || !classesDir.isDirectory()){
                    throw new ERPException(ERPExceptionType.ERROR,String.format("方案%s为源码形式部署，不存在编译输出目录classes", solutionName));
                }
                log.debug(String.format("加载%s方案的字节码%s", solutionName, classesDir.getAbsolutePath()));
                // Because the directory exists, File.toURI gives a URL ending in "/", the form
                // URL-based class loaders read as a class directory rather than a jar.
                solutionClassLoader.addRepository(classesDir.toURI().toURL().toString());
            }
            //获取jar包
            else if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
                String solutionJar = solutionName + ".jar";
                log.debug(String.format("加载%s方案的Jar包%s", solutionName, solutionJar));
                File solutionJarFile = new File(solutionDefinition.getSolutionBinaryDir(), solutionJar);
                solutionClassLoader.addRepository(solutionJarFile.toURI().toURL().toString());
            }
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案的JAR包失败！",solutionName),e);
        }
    }

}
