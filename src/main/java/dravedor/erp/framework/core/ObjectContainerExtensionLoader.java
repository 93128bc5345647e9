package dravedor.erp.framework.core;

/**
 * 加载框架扩展，注册到对象容器
 */
public class ObjectContainerExtensionLoader {

	public static void loadFrameworkExtensions() {
		// 框架扩展的来源尚未确定，暂无扩展，see issue: J1
	}
}
