/*
 * Base for a layer whose name, neighbouring layer names and directory all come from a
 * LayerDefination injected through setDefinition. The accessors dereference that definition, so
 * setDefinition must run before they are used. Subclasses supply object registration,
 * initialization and teardown.
 */
package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.form.remote.CommandResult;

public abstract class Layer {
	private LayerDefination definition;

	/**
	 * 获得当前层的名称
	 * 
	 * @return String 层名
	 */
	public String getLayerName() {
		return this.definition.getLayerName();
	}

	/**
	 * 获得当前层的直接下层的名称
	 * 
	 * @return String
	 */
	String getLowerLayer() {
		return this.definition.getLowerLayer();
	}

	/**
	 * 获得当前层的直接上层的名称
	 * 
	 * @return String
	 */
	String getUpperLayer() {
		return this.definition.getUpperLayer();
	}

	/**
	 * 获得当前层的物理目录
	 * 
	 * @return String
	 */
	String getLayerDir() {
		return this.definition.getLayerDir();
	}

	void setDefinition(LayerDefination layerDefination) {
		this.definition = layerDefination;
	}

	/**
	 * 做为接口方法，由层定义注册本层对象
	 */
	public abstract void registerObjects();

	/**
	 * 做为接口方法，由层定义实现初始化
	 */
	public abstract void initialize();

	/**
	 * 做为接口方法，由层定义实现清理数据
	 */
	public abstract void destroy();

	/**
	 * 客户端加载完成后由层执行的专门操作，缺省无操作
	 */
	public CommandResult onClientAfterLoading() {
		// Returning null means the layer has no command to run after the client loads.
		return null;
	}

}
