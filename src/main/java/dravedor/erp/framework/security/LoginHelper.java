/*
 * Static login and logout entry points that run no login logic themselves. Each builds a Command
 * naming a UserSessionService method, with parallel lists of argument type names and values, and
 * passes it to ServiceDispatcher.callWithCommand, casting the result to the expected type. Type
 * and value lists must line up position by position. The overloads without a code write short type
 * names such as "String" and "Object", while the loginByCode overloads use fully qualified names
 * from Class.getName().
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.services.UserSessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class LoginHelper {

    /**
     * Password login with four arguments in the order user id, password, client info, data area;
     * returns the session produced by the service.
     */
    public static UserSession login(String userId, String password, Object clientInfo, String dataArea) {
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "login";
        List<String> argType = new ArrayList();
        argType.add("String");
        argType.add("String");
        argType.add("Object");
        argType.add("String");
        command.argType = argType;
        List<Object> argValue = new ArrayList();
        argValue.add(userId);
        argValue.add(password);
        argValue.add(clientInfo);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "UserSession";

        return (UserSession) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * Callback variant: the callback is fourth and the data area moves to fifth, and both lists
     * follow that order. The result is cast unchecked to T, so a wrong T only fails where the
     * caller assigns or uses it.
     */
    public static <T> T login(String userId, String password, Object clientInfo, String dataArea, LoginCallback<T> loginCallback) {
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "login";
        List<String> argType = new ArrayList();
        argType.add("String");
        argType.add("String");
        argType.add("Object");
        argType.add("dravedor.erp.framework.security.LoginCallback");
        argType.add("String");
        command.argType = argType;
        List<Object> argValue = new ArrayList();
        argValue.add(userId);
        argValue.add(password);
        argValue.add(clientInfo);
        argValue.add(loginCallback);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "Object";

        return (T) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * Token login with three arguments in the order token, client info, data area.
     */
    public static UserSession loginByToken(String token, Object clientInfo, String dataArea) {
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "loginByToken";
        List<String> argType = new ArrayList();
        argType.add("String");
        argType.add("Object");
        argType.add("String");
        command.argType = argType;
        List<Object> argValue = new ArrayList();
        argValue.add(token);
        argValue.add(clientInfo);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "UserSession";

        return (UserSession) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * Callback variant: the callback is third and the data area last, in both lists.
     */
    public static <T> T loginByToken(String token, Object clientInfo, String dataArea, LoginCallback<T> loginCallback) {
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "loginByToken";
        List<String> argType = new ArrayList();
        argType.add("String");
        argType.add("Object");
        argType.add("dravedor.erp.framework.security.LoginCallback");
        argType.add("String");
        command.argType = argType;
        List<Object> argValue = new ArrayList();
        argValue.add(token);
        argValue.add(clientInfo);
        argValue.add(loginCallback);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "Object";

        return (T) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 通过授权码登录（通用于第三方授权登录）
     *
     * @param code           第三方授权码
     * @param userIdFunction 用户ID提取方法：接收授权码作为参数，返回对应的用户ID
     */
    public static void loginByCode(String code, Function<String, String> userIdFunction) {
        // Only the code and the extraction function are passed, with no client info or data area.
        // The session produced by the service is discarded, not returned.
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "loginByCode";
        List<String> argType = new ArrayList();
        argType.add(String.class.getName());
        argType.add(Function.class.getName());
        command.argType = argType;
        List<Object> argValue = new ArrayList();
        argValue.add(code);
        argValue.add(userIdFunction);
        command.argValue = argValue;
        // getSimpleName gives "UserSession", the same return type name the other non-callback
        // logins write out.
        command.returnType = UserSession.class.getSimpleName();

        ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 通过授权码登录（通用于第三方授权登录）
     *
     * @param code           第三方授权码
     * @param userIdFunction 用户ID提取方法，接收授权码作为参数，返回对应的用户ID
     * @param loginCallback  登录成功回调
     * @return 回调结果
     */
    public static <T> T loginByCode(String code, Function<String, String> userIdFunction, LoginCallback<T> loginCallback) {
        // Callback variant with the callback as third argument; its result is cast unchecked to T
        // as in the other callback overloads.
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "loginByCode";
        List<String> argType = new ArrayList();
        argType.add(String.class.getName());
        argType.add(Function.class.getName());
        argType.add(LoginCallback.class.getName());
        command.argType = argType;
        List<Object> argValue = new ArrayList();
        argValue.add(code);
        argValue.add(userIdFunction);
        argValue.add(loginCallback);
        command.argValue = argValue;
        command.returnType = "Object";

        return (T) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 登出
     */
    public static void logout() {
        // Only the class, method and return type are set, and no arguments are passed, so this
        // method does not choose which session ends.
        Command command = new Command();

        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "logout";
        command.returnType = "void";

        ServiceDispatcher.callWithCommand(command);
    }
}
