package dravedor.erp.framework.core;

import java.util.List;

/**
 * 服务调用命令：客户端与服务端之间的调用报文
 *
 */
public class Command {

	/**
	 * 调用类型，如service
	 */
	public String classType;

	/**
	 * 服务接口类名
	 */
	public String className;

	/**
	 * 方法名
	 */
	public String methodName;

	/**
	 * 参数类型，简单类名或完整类名
	 */
	public List<String> argType;

	/**
	 * 参数值
	 */
	public List<Object> argValue;

	/**
	 * 返回类型
	 */
	public String returnType;
}
