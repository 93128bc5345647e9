/*
 * Keeps one live Solution object per solution name and drives its lifecycle. registerObjects loads
 * the class named by the SolutionDefinition through the solution's app class loader, instantiates
 * it, stores it in the map and calls its registerObjects; initialize and destroy later find it by
 * name. For packaged solutions, creation copies the frontend directory into the client project,
 * and destruction deletes that copy again.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SolutionManagerImpl implements SolutionManager {
    private static Logger log =  Logger.getLogger(SolutionManagerImpl.class);
    /**
     * Keyed by the name passed to registerObjects; an entry is added there and removed only in
     * destroy(String).
     */
    private Map<String, Solution> solutions;

    public SolutionManagerImpl() {
        solutions = new HashMap<String, Solution>();
    }

    @Override
    public void registerObjects(String solutionName){
            Solution solution = solutions.get(solutionName);
            // Registering the same name twice throws instead of replacing, so an existing instance
            // has to be destroyed before the solution is registered again.
            if(solution != null){
                throw new ERPException(String.format("%s方案实例重复",solutionName ));
            }
            //根据方案名称获取方案定义实例，
            SolutionDefinition solutionDefinition=ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            //通过定义名称获取实例，调用其方法注册扩展对象
            solution = createSolution(solutionDefinition);
            //存入方案实例
            solutions.put(solutionName,solution);
            //方案注册扩展对象
            log.info(String.format("注册%s方案扩展的托管对象", solutionName));
            solution.registerObjects();
    }

    //方案预启动
    @Override
    public void initialize(String solutionName) {
            Solution solution = solutions.get(solutionName);
            if(solution == null){
                // Separates two failures: no definition at all, versus a definition whose instance
                // was never registered or was already destroyed.
                if(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName) == null){
                    throw new ERPException(String.format("%s方案未加载", solutionName));
                }else{
                    throw new ERPException(String.format("%s方案已加载，实例不存在", solutionName));
                }
            }
            log.info(String.format("初始化%s方案",solutionName));
            solution.initialize();
    }

    //所有方案关闭
    @Override
    public void destroy() {
        if (solutions != null) {
            // Takes a snapshot first because destroy(name) removes entries from the map; looping
            // over values() directly would throw ConcurrentModificationException.
            Solution[] solutionsArray = solutions.values().toArray(new Solution[solutions.size()]);
            for (Solution solution : solutionsArray) {
                this.destroy(solution.getSolutionName());
            }

        }
    }

    //销毁方案实例，清理方案相关资源，移除方案相关配置
    @Override
    public void destroy(String solutionName) {
        //根据方案名称获取方案定义实例，
        SolutionDefinition solutionDefinition=ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        Solution solution = solutions.get(solutionName);
        // Unknown or already-destroyed names are ignored, so calling destroy twice is harmless.
        if (solution == null) {
            return;
        }
        // The entry is removed even when solution.destroy throws; the exception still propagates,
        // and the frontend cleanup below is then skipped.
        try {
            solution.destroy();
        } finally {
            solutions.remove(solutionName);
        }
        /*
            方案为app包部署模式时，销毁方案实例时需要删除编译部署在客户端项目中该方案的文件
            常见的目标路径客户端项目：D:\Gongqi\Project\Client\GongqiERP\layers\app\XXXX
         */
        if(solutionDefinition.getDeploymentMode()== SolutionDeploymentMode.Package){
            //项目中该方案的文件目录
            File targetFrontendDir= new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app",solutionDefinition.getSolutionName()));
            // Only a directory is deleted here; a failed delete is logged and does not stop
            // destruction.
            if(targetFrontendDir.exists()){
                try {
                    //目录存在直接删除
                    if(targetFrontendDir.isDirectory()) {
                        FileUtils.deleteDirectory(targetFrontendDir);
                    }
                } catch (IOException e) {
                    log.warn(String.format("删除方案【%s】前端资源目录错误", solutionDefinition.getSolutionName()), e);
                }
            }
        }
    }

    @Override
    public Solution getSolution(String solutionName){
        return solutions.get(solutionName);
    }


    //构造方案实例对象
    private Solution createSolution(SolutionDefinition solutionDefinition) {
        String solutionClassFullName = solutionDefinition.getSolutionClass();
        // Null, empty or whitespace-only class names are rejected before any class loading.
        if(StringUtils.isBlank(solutionClassFullName)){
            throw new ERPException(ERPExceptionType.ERROR,String.format("获取方案%s实现类为空", solutionDefinition.getSolutionName()));
        }
        log.info(String.format("构造%s方案的实现类：%s", solutionDefinition.getSolutionName(), solutionClassFullName));
        Solution solution;
        Class  solutionClass ;
        try {
            // Depends on an app class loader already registered under the solution's name, so the
            // solution's classes and jars are visible to loadClass.
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionDefinition.getSolutionName());
            solutionClass = solutionClassLoader.loadClass(solutionClassFullName);
            // Needs an accessible no-argument constructor; a class that does not implement
            // Solution fails with ClassCastException, which this catch does not wrap.
            solution = (Solution) solutionClass.newInstance();
            solution.setSolutionDefinition(solutionDefinition);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException  e) {
            throw new ERPException(String.format("构建方案%s实例对象%s错误", solutionDefinition.getSolutionName(),solutionClassFullName), e);
        }
        /*
            方案为app包部署模式时，要将frontend目录拷贝部署到核心工程客户端模块
         */
        if(solutionDefinition.getDeploymentMode()== SolutionDeploymentMode.Package){
            // The frontend is taken from the solution directory of the definition and deployed
            // only when it exists as a directory.
            File  frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
            if(frontendDir.exists() && frontendDir.isDirectory()){
                //项目中该方案的文件目录
                File targetFrontendDir= new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app",solutionDefinition.getSolutionName()));
                // The old target is removed first so that files no longer present in frontend do
                // not remain; a failed delete is only logged, and the copy still runs.
                if(targetFrontendDir.exists()){
                    try {
                        if(targetFrontendDir.isDirectory()) {
                            FileUtils.deleteDirectory(targetFrontendDir);
                        }else{
                            Files.delete(targetFrontendDir.toPath());
                        }
                    } catch (IOException e) {
                        log.warn(String.format("删除方案【%s】前端资源目录错误", solutionDefinition.getSolutionName()), e);
                    }
                }
                targetFrontendDir.mkdirs();
                try {
                    // Copy failures are logged, not thrown, so the instance is returned even when
                    // the frontend deployment is incomplete.
                    FileUtils.copyDirectory(frontendDir, targetFrontendDir,true);
                } catch (IOException e) {
                    log.warn(String.format("部署方案【%s】前端资源错误", solutionDefinition.getSolutionName()), e);
                }
            }


        }
        return solution;
    }
}
