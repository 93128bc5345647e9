/*
 * Static entry point for loading framework extensions and registering them in ObjectContainer.
 */
package dravedor.erp.framework.core;

/**
 * 加载框架扩展，注册到对象容器
 */
public class ObjectContainerExtensionLoader {

	public static void loadFrameworkExtensions() {
		// 框架扩展的来源（配置或类库）在现有代码中没有定义，暂无可加载的扩展；方案、插件及扩展的对象由各自的registerObjects注册
	}
}
