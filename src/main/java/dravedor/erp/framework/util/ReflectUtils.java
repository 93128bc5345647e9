package dravedor.erp.framework.util;

import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.ConcurrentReferenceHashMap;
import org.springframework.util.ReflectionUtils;

/**
 * 反射相关的，独立拎出来，便于统一管理
 */
public abstract class ReflectUtils extends ReflectionUtils {
	
	/**
	 * Keyed by record class. Each value maps a method name to its Method, built once per class and
	 * reused until clearCache.
	 */
	private static final Map<Class<?>, Map<String, Method>> getterCache = new ConcurrentReferenceHashMap<Class<?>, Map<String, Method>>(256);
	private static final Map<Class<?>, Map<String, Method>> setterCache = new ConcurrentReferenceHashMap<Class<?>, Map<String, Method>>(256);
	
	public static Field findField(Class<?> clazz, String name) {
		return ReflectionUtils.findField(clazz, name);
	}
	
	public static Object getFieldValue(Class<?> clazz, String name, Object target) {
		Field field = ReflectionUtils.findField(clazz, name);
		ReflectionUtils.makeAccessible(field);
		return ReflectionUtils.getField(field, target);
	}
	
	public static Object invokeMethod(Class<?> clazz, String name, Class<?>[] paramTypes, Object target, Object[] args) {
		
		Method method = ReflectionUtils.findMethod(clazz, name, paramTypes);
		ReflectionUtils.makeAccessible(method);
		return ReflectionUtils.invokeMethod(method, target, args);
		
	}
	
	/**
	 * Returns null for a null record or when no matching getter exists. fieldName must not be
	 * null.
	 */
	public static Method getRecordGetterMethod(DravedorRecord record, String fieldName) {
		if (record == null) {
			return null;
		}
		
		Map<String, Method> getterMethods = ReflectUtils.getterCache.get(record.getClass());
		if (getterMethods == null) {
			synchronized (ReflectUtils.getterCache) {
				// getMethods() returns only public members, inherited ones included. The filter
				// then drops static methods, void methods and methods with parameters.
				getterMethods = Arrays.stream(record.getClass().getMethods())
							.filter(method -> {
								// 必须是 public 不能带 static
								if (Modifier.isPublic(method.getModifiers()) == false) {
									return false;
								}
								if (Modifier.isStatic(method.getModifiers()) == true) {
									return false;
								}
								// 必须有一个返回值
								if (method.getReturnType() == void.class) {
									return false;
								}
								// 必须 get 开头，并且传入参数为空
								if (method.getName().startsWith("get") == false) {
									return false;
								}
								if (method.getParameterTypes() != null && method.getParameterTypes().length > 0) {
									return false;
								}
								if (method.getParameterCount() != 0) {
									return false;
								}
								
								return true;
							})
							.collect(Collectors.toMap(method -> method.getName(), method-> method));
				ReflectUtils.getterCache.put(record.getClass(), getterMethods);
			}
		}
		
		//查找所有的字段列表，得到JAVA命名的
		String javaFieldName = fieldName;
		// Dotted names map to the generated Java name: "sale.order.amount" becomes
		// "sale_order$amount", then looked up as "get" plus that name passed through
		// StringHelper.upperFirst. Names without a dot pass through unchanged.
		if (fieldName.contains(".")) {
			String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
			String simpleName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
			javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
		}
		
		return getterMethods.get("get" + StringHelper.upperFirst(javaFieldName));
	}
	
	/**
	 * Same lookup as the getter, but for public non-static void methods named "set..." with
	 * exactly one parameter.
	 */
	public static Method getRecordSetterMethod(DravedorRecord record, String fieldName) {
		if (record == null) {
			return null;
		}
		
		Map<String, Method> setterMethods = ReflectUtils.setterCache.get(record.getClass());
		if (setterMethods == null) {
			synchronized (ReflectUtils.setterCache) {
				setterMethods = Arrays.stream(record.getClass().getMethods())
						.filter(method -> {
							// 必须是 public 不能带 static
							if (Modifier.isPublic(method.getModifiers()) == false) {
								return false;
							}
							if (Modifier.isStatic(method.getModifiers()) == true) {
								return false;
							}
							// 必须没有返回值
							if (method.getReturnType() != void.class) {
								return false;
							}
							// 必须 set 开头，并且只有一个传入参数
							if (method.getName().startsWith("set") == false) {
								return false;
							}
							if (method.getParameterTypes() == null || method.getParameterTypes().length == 0) {
								return false;
							}
							if (method.getParameterCount() != 1) {
								return false;
							}
							
							return true;
						})
						.collect(Collectors.toMap(method -> method.getName(), method-> method));
				ReflectUtils.setterCache.put(record.getClass(), setterMethods);
			}
		}
		
		//查找所有的字段列表，得到JAVA命名的
		String javaFieldName = fieldName;
		if (fieldName.contains(".")) {
			String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
			String simpleName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
			javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
		}
		
		return setterMethods.get("set" + StringHelper.upperFirst(javaFieldName));
	}
	
	/**
	 * Forces the next lookup to rescan record classes.
	 */
	public static void clearCache() {
		ReflectUtils.getterCache.clear();
		ReflectUtils.setterCache.clear();
	}
	
}
