/*
 * Base class for a solution extension. The framework attaches the extended Solution and the
 * extension's definition through package-private setters. Subclasses supply the registerObjects,
 * initialize and destroy hooks.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 方案扩展的基类，由方案扩展的实现类继承
 */
public abstract class SolutionExtension {
    private Solution solution;
    private SolutionExtensionDefinition solutionExtensionDefinition;

    /**
     * 获得被扩展的方案实例
     */
    public Solution getSolution() {
        return solution;
    }

    /**
     * Package-private, so only code in this package can attach the solution. getSolution returns
     * null until this has been called.
     */
    void setSolution(Solution solution) {
        this.solution = solution;
    }

    public SolutionExtensionDefinition getSolutionExtensionDefinition() {
        return solutionExtensionDefinition;
    }

    void setSolutionExtensionDefinition(SolutionExtensionDefinition solutionExtensionDefinition) {
        this.solutionExtensionDefinition = solutionExtensionDefinition;
    }

    /**
     * 注册本扩展的托管对象
     */
    public abstract void registerObjects();

    /**
     * 初始化扩展
     */
    public abstract void initialize();

    /**
     * 销毁扩展，清理数据
     */
    public abstract void destroy();

    /**
     * 客户端加载完成后由扩展执行的专门操作，缺省无操作
     */
    public CommandResult onClientAfterLoading() {
        // Null means the extension has no client command to run after loading.
        return null;
    }
}
