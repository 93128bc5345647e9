/*
 * Static helpers for blank checks and for changing the case of a string's first character.
 */
package dravedor.erp.framework.tools;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 字符串工具类
 * 
 * 
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * 是否非空白字符串
	 */
	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}

	/**
	 * 首字母大写
	 */
	public static String upperFirst(String str) {
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		// Only the first character changes, in the default locale: abc becomes Abc.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * 首字母小写
	 */
	public static String lowerFirst(String str) {
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

}
