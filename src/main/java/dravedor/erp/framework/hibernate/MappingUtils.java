package dravedor.erp.framework.hibernate;

/**
 * Hibernate映射工具
 * 
 */
public class MappingUtils {
	/**
	 * 记录类对应的Hibernate实体名
	 */
	public static String getMappingEntityName(Class<?> recordClass) {
		throw new UnsupportedOperationException("see issue: J15");
	}
}
