/*
 * Describes one solution extension: which solution it extends, its implementation class name, how
 * it is deployed, and its directories. The implementation class is loaded through the ext layer's
 * class loader for that solution. Resource paths and entity-file lookups are both derived from
 * modelDir.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Map;

/**
 * 方案扩展定义
 */
public class SolutionExtensionDefinition {
    /**
     * This name also selects the per-solution app class loader in loadSolutionExtensionClass.
     */
    private String solutionName;
    private String solutionExtensionClass;
    private SolutionExtensionDeploymentMode deploymentMode;
    private String solutionExtensionDir;
    private String modelDir;
    private String binaryDir;

    /**
     * 被扩展的方案名称
     */
    public String getSolutionName() {
        return solutionName;
    }

    public void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    /**
     * A fully qualified class name. It is not checked here; it is only resolved when
     * loadSolutionExtensionClass runs.
     */
    public void setSolutionExtensionClass(String solutionExtensionClass) {
        this.solutionExtensionClass = solutionExtensionClass;
    }

    /**
     * 由ext层中本方案的类加载器加载方案扩展实现类
     */
    public Class loadSolutionExtensionClass() {
        // The lookup chain is ClassLoaderManager from the container, then the "ext" layer loader,
        // then the loader for this solution. A missing class becomes an ERPException that names
        // both the solution and the class.
        try {
            return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext")
                    .getAppClassLoader(solutionName).loadClass(solutionExtensionClass);
        } catch (ClassNotFoundException e) {
            throw new ERPException(String.format("方案扩展%s实现类%s不存在", solutionName, solutionExtensionClass), e);
        }
    }

    public SolutionExtensionDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public String getSolutionExtensionDir() {
        return solutionExtensionDir;
    }

    public void setSolutionExtensionDir(String solutionExtensionDir) {
        this.solutionExtensionDir = solutionExtensionDir;
    }

    public void setModelDir(String modelDir) {
        this.modelDir = modelDir;
    }

    public String getExtensionResourceDir() {
        // This is plain concatenation: a modelDir of "/m" gives "/m/resource", and an unset
        // modelDir gives "null/resource".
        return modelDir + "/resource";
    }

    public String getExtensionBinaryDir() {
        return binaryDir;
    }

    public void setBinaryDir(String binaryDir) {
        this.binaryDir = binaryDir;
    }

    /**
     * 获得某类实体的文件，实体名称 -> 文件
     */
    public Map<String, File> getEntityFiles(EntityType entityType) {
        // Uses the same model-directory lookup as the solution and plugin definitions, scoped to
        // this extension's modelDir.
        return LayerDefination.findEntityFiles(modelDir, entityType);
    }
}
