/*
 * Describes one solution: its name, implementation class, deployment mode and directories.
 * Resource paths and entity-file lookups derive from the model directory, the same pattern the
 * plugin and extension definitions follow.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Map;

/**
 * 方案定义
 */
public class SolutionDefinition {
    /**
     * Must be non-null, because SolutionDefinitionManagerImpl.getSolution calls equals on it.
     */
    private String solutionName;
    private String solutionClass;
    private SolutionDeploymentMode deploymentMode;
    private String solutionDir;
    private String modelDir;
    private String binaryDir;

    public String getSolutionName() {
        return solutionName;
    }

    public void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    /**
     * 方案实现类（继承Solution）的全名
     */
    public String getSolutionClass() {
        return solutionClass;
    }

    public void setSolutionClass(String solutionClass) {
        this.solutionClass = solutionClass;
    }

    public SolutionDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(SolutionDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public String getSolutionDir() {
        return solutionDir;
    }

    public void setSolutionDir(String solutionDir) {
        this.solutionDir = solutionDir;
    }

    public void setModelDir(String modelDir) {
        this.modelDir = modelDir;
    }

    public String getSolutionResourceDir() {
        // This is plain concatenation: a modelDir of "/m" gives "/m/resource".
        return modelDir + "/resource";
    }

    public String getSolutionBinaryDir() {
        return binaryDir;
    }

    public void setBinaryDir(String binaryDir) {
        this.binaryDir = binaryDir;
    }

    /**
     * 获得某类实体的文件，实体名称 -> 文件
     */
    public Map<String, File> getEntityFiles(EntityType entityType) {
        // SolutionEntityCombinerImpl calls this once per EntityType to collect the files it copies
        // into the app layer.
        return LayerDefination.findEntityFiles(modelDir, entityType);
    }
}
