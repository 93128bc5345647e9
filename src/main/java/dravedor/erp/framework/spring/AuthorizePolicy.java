package dravedor.erp.framework.spring;

/**
 * Web接口访问策略
 *
 */
public enum AuthorizePolicy {

	/**
	 * 要求已登录
	 */
	Authenticated,

	/**
	 * 允许匿名访问
	 */
	Anonymous
}
