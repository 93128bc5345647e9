package dravedor.erp.framework.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Web接口的访问策略
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorize {

	/**
	 * 访问策略
	 */
	AuthorizePolicy policy();

	/**
	 * 匿名访问时使用的服务用户，为空时取框架配置的匿名用户
	 */
	String userId() default "";
}
