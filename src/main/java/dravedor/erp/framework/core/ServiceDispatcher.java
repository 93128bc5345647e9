/*
 * Runs a remote service call. It loads the interface class named in the command and fetches the
 * instance registered for it in ObjectContainer. It then checks the caller's session and picks the
 * public method whose name and parameter type names match. Each argument is converted to its
 * parameter type, and any exception from the service is unwrapped. getAccessToken reads the
 * session id of the current request and is also used by ThreadLocalClearFilter. supplyAsyncService
 * runs work on another thread under a service session in the caller's data area.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DravedorParserConfig;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.util.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 服务调度：按Command找到已注册的服务接口实例，匹配方法、转换参数并调用
 *
 */
public final class ServiceDispatcher {

	private static Logger log = Logger.getLogger(ServiceDispatcher.class);

	/**
	 * One shared parser config, reused for every call that parses a generic parameter type.
	 */
	private static final DravedorParserConfig parserConfig = new DravedorParserConfig();

	private ServiceDispatcher() {
	}

	/**
	 * 执行服务调用命令
	 *
	 * @param command 调用命令
	 * @return 服务方法的返回值
	 */
	public static Object callWithCommand(Command command) {
		Class<?> serviceClass;
		try {
			// A missing class and a NullPointerException during loading are both reported as a
			// missing service interface.
			serviceClass = ClassUtils.loadClass(command.className);
		} catch (ClassNotFoundException | NullPointerException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务接口不存在：%s", command.className), e);
		}
		Object service = ObjectContainer.getInstance(serviceClass);
		if (service == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务未注册：%s", command.className));
		}

		// 客户端带来的会话编号（X-Access-Token）已没有对应的会话：已登出或过期，登录服务除外
		if (serviceClass != UserSessionService.class && getAccessToken() != null && UserSession.current() == null) {
			throw new ERPException(ERPExceptionType.WARN, "用户尚未登录或Session已过期");
		}

		// Missing type or value lists count as empty, so a method with no parameters still
		// matches.
		List<String> argType = command.argType == null ? Collections.<String>emptyList() : command.argType;
		List<Object> argValue = command.argValue == null ? Collections.emptyList() : command.argValue;
		Method method = findMethod(serviceClass, command.methodName, argType);
		if (method == null) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("服务%s不存在方法%s(%s)", command.className, command.methodName, String.join(",", argType)));
		}

		Class<?>[] parameterTypes = method.getParameterTypes();
		Type[] genericParameterTypes = method.getGenericParameterTypes();
		Object[] args = new Object[parameterTypes.length];
		for (int i = 0; i < args.length; i++) {
			// When there are fewer values than parameters, the trailing parameters get null, and
			// extra values are ignored. A null for a primitive parameter makes invoke fail, which
			// is reported as a call failure below.
			args[i] = convertArg(i < argValue.size() ? argValue.get(i) : null, parameterTypes[i], genericParameterTypes[i]);
		}

		log.debug(String.format("调用服务：%s.%s", command.className, command.methodName));
		try {
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			// 抛出服务自身的异常
			Throwable t = e.getTargetException();
			// Unchecked exceptions and errors from the service are rethrown as they are; checked
			// ones are wrapped with their message.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new ERPException(ERPExceptionType.ERROR, t.getMessage(), t);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("调用服务%s.%s失败：%s", command.className, command.methodName, e.getMessage()), e);
		}
	}

	/**
	 * 在另一线程中以后台服务会话（service_用户）运行，账套为调用线程的当前账套
	 *
	 * @param userId 服务用户
	 * @param supplier 要运行的逻辑
	 */
	public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier) {
		// Read on the calling thread before the hand-off, because the worker thread has its own
		// thread-local state.
		String dataArea = DataAreaHelper.getCurrentDataArea();
		// No executor is given, so the task runs on the common ForkJoin pool.
		return CompletableFuture.supplyAsync(() -> {
			try {
				// For user u the session id is service_u. ensureFrameworkPolicy switches the
				// worker to the data area and registers that session if needed.
				ServiceGuard.ensureFrameworkPolicy("service_" + userId, dataArea);
				return supplier.get();
			} finally {
				// The data area is ended and thread state cleared even when the work fails,
				// because pool threads are reused.
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
				ThreadLocalManager.clear();
			}
		});
	}

	/**
	 * 当前请求带有的会话编号（X-Access-Token请求头、参数或Cookie，依次取），没有时为null
	 */
	public static String getAccessToken() {
		// A null request, as on a thread outside a web call, gives null.
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request == null) {
			return null;
		}
		// The header is read first, then the request parameter, then the first cookie with that
		// name.
		String token = request.getHeader("X-Access-Token");
		if (token == null) {
			token = request.getParameter("X-Access-Token");
		}
		if (token == null && request.getCookies() != null) {
			token = Arrays.stream(request.getCookies()).filter(c -> "X-Access-Token".equals(c.getName())).map(Cookie::getValue).findFirst().orElse(null);
		}
		return token;
	}

	/**
	 * 按方法名及参数类型（简单类名或完整类名）查找方法
	 */
	private static Method findMethod(Class<?> serviceClass, String methodName, List<String> argType) {
		// getMethods covers public methods, inherited ones included. The first match in the
		// returned order wins, which settles overloads that both match.
		for (Method method : serviceClass.getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != argType.size()) {
				continue;
			}
			Class<?>[] parameterTypes = method.getParameterTypes();
			boolean matched = true;
			for (int i = 0; i < parameterTypes.length && matched; i++) {
				String typeName = argType.get(i);
				// Either form matches: for java.util.List, both List and java.util.List are
				// accepted.
				matched = parameterTypes[i].getSimpleName().equals(typeName) || parameterTypes[i].getName().equals(typeName);
			}
			if (matched) {
				return method;
			}
		}
		return null;
	}

	/**
	 * 将参数值转换为参数类型：已是该类型的值直接使用，其余经JSON文本转换
	 */
	private static Object convertArg(Object value, Class<?> type, Type genericType) {
		// null passes through, and so does a value already of the type, except a Collection or Map
		// bound to a generic parameter, whose elements may still need converting.
		if (value == null || (type.isInstance(value) && (genericType instanceof Class || !(value instanceof Collection || value instanceof Map)))) {
			return value;
		}
		// Other values make a round trip through JSON text: a Map such as {"id":1} passed for a
		// bean parameter is written out and parsed back as that bean.
		String text = JSON.toJSONString(value);
		if (genericType instanceof Class) {
			return FastJsonUtils.parseObject(text, type);
		}
		// A generic type such as List<Foo> keeps its type arguments because parsing uses the full
		// Type.
		return JSON.parseObject(text, genericType, parserConfig);
	}
}
