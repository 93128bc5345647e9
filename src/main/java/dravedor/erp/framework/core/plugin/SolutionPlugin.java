/*
 * Base class for a solution plugin. Subclasses implement the registration, initialization and
 * destruction hooks, and the definition is attached through a package-private setter.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 方案插件的基类，由方案插件的实现类继承
 */
public abstract class SolutionPlugin {
	private SolutionPluginDefinition solutionPluginDefinition;

	public SolutionPluginDefinition getSolutionPluginDefinition() {
		return solutionPluginDefinition;
	}

	void setSolutionPluginDefinition(SolutionPluginDefinition solutionPluginDefinition) {
		this.solutionPluginDefinition = solutionPluginDefinition;
	}

	/**
	 * 注册本插件的托管对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化插件
	 */
	public abstract void initialize();

	/**
	 * 销毁插件，清理数据
	 */
	public abstract void destroy();

	/**
	 * 客户端加载完成后由插件执行的专门操作，缺省无操作
	 */
	public CommandResult onClientAfterLoading() {
		// Null means the plugin has no command for the client after loading.
		return null;
	}
}
