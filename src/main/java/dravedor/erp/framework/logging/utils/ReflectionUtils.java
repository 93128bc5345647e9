/*
 * Renders a Method as a readable signature made of the return type, the name and the parameter
 * list, turning each generic Type into text recursively with simple class names. For example, a
 * method List<String> find(Map<String, ? extends Number>, int) gives "List<String>
 * find(Map<String, ? extends Number>,int)".
 */
package dravedor.erp.framework.logging.utils;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public final class ReflectionUtils {

	public static String getMethodSign(Method method){
		StringBuffer signBuff = new StringBuffer();
		// 获取方法返回类型
		Type genRetType = method.getGenericReturnType();
		// The generic return type keeps type arguments and type variables; a void method yields
		// "void".
		signBuff.append(getTypeName(genRetType)).append(' ');
		// 获取方法名
		signBuff.append(method.getName());
		signBuff.append('(');
		// 获取方法参数类型
		Type[] params = method.getGenericParameterTypes();
		for (int j = 0; j < params.length; j++) {
			String param = getTypeName(params[j]);
			signBuff.append(param);
			// Parameters are joined with a bare comma, while type arguments use a comma and a
			// space; a method with no parameters ends in "()".
			if (j < params.length - 1)
				signBuff.append(',');
		}
		signBuff.append(')');
		return signBuff.toString();
	}
	
	private static String getTypeName(Type type){
		StringBuffer buff = new StringBuffer();
		// 若为泛型数组, 继续递归
		if (type instanceof GenericArrayType) {
			GenericArrayType genericArrayType = (GenericArrayType) type;
			Type componentType = genericArrayType.getGenericComponentType();
			// A generic array such as T[] or List<String>[] recurses on its component type and
			// appends [].
			buff.append(getTypeName(componentType)).append("[]");
		} else if (type instanceof ParameterizedType) { // 若为泛型参数
			ParameterizedType parameterizedType = (ParameterizedType) type;
			Type rawType = parameterizedType.getRawType(); // 获取泛型类型
			buff.append(getTypeName(rawType));
			Type[] actualTypeArguments = parameterizedType.getActualTypeArguments(); // 获取泛型参数
			buff.append("<");
			// 处理泛型中的泛型
			for(int i = 0; i < actualTypeArguments.length; i++){
				buff.append(getTypeName(actualTypeArguments[i]));
				if(i < actualTypeArguments.length - 1){
					buff.append(", ");
				}
			}
			buff.append(">");
		} else if (type instanceof TypeVariable) { // 若为类型变量(泛型标记)
			TypeVariable typeVariable = (TypeVariable) type;
			// Only the variable's name is printed, not its bounds, so T extends Comparable<T>
			// prints as T.
			buff.append(typeVariable.getName());
		} else if (type instanceof WildcardType) { // 若为通配符泛型
			WildcardType wildcardType = (WildcardType) type;
			Type[] lowerBounds = wildcardType.getLowerBounds(); // 获取通配符泛型下界
			Type[] upperBounds = wildcardType.getUpperBounds(); // 获取通配符泛型上界
			// A lower bound means "? super X"; an unbounded ? reports no lower bounds and Object
			// as its upper bound, so it reaches the next branch and prints "?".
			if(lowerBounds != null && lowerBounds.length == 1){
				Type lowerBound = lowerBounds[0];
				if(lowerBound instanceof Class && lowerBound.equals(Object.class)){
					buff.append("?");
				}else{
					buff.append("? super ");
					buff.append(getTypeName(lowerBound));
				}
			}else if(upperBounds != null && upperBounds.length == 1){
				Type upperBound = upperBounds[0];
				if(upperBound instanceof Class && upperBound.equals(Object.class)){
					buff.append("?");
				}else{
					buff.append("? extends ");
					buff.append(getTypeName(upperBound));
				}
			}else{
				// 未知对象
				buff.append(wildcardType.toString());
			}
		} else if(type instanceof Class){
			Class clazz = (Class) type;
			// Simple names drop packages, so same-named classes from different packages print
			// identically; a plain array class such as String[] prints as "String[]".
			buff.append(clazz.getSimpleName());
		} else { // 未知对象
			buff.append(type.toString());
		}
		return buff.toString();
	}
}
