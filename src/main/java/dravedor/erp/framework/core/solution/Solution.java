/*
 * Base class of a solution. A package-private setter injects the definition, which supplies the
 * name, and subclasses implement the lifecycle hooks.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 方案（应用）的基类，由方案定义中的实现类继承
 */
public abstract class Solution {
    private SolutionDefinition solutionDefinition;

    /**
     * 获得方案名称
     */
    public String getSolutionName() {
        // Throws NullPointerException if called before setSolutionDefinition.
        return this.solutionDefinition.getSolutionName();
    }

    void setSolutionDefinition(SolutionDefinition solutionDefinition) {
        this.solutionDefinition = solutionDefinition;
    }

    /**
     * 注册本方案的托管对象
     */
    public abstract void registerObjects();

    /**
     * 初始化方案
     */
    public abstract void initialize();

    /**
     * 销毁方案，清理数据
     */
    public abstract void destroy();

    /**
     * 客户端加载完成后由方案执行的专门操作，缺省无操作
     */
    public CommandResult onClientAfterLoading() {
        return null;
    }
}
