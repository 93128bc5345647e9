/*
 * Serves User-type sessions for the business system from a session store picked once, at
 * construction, from the "session-configuration" section. The store is Memory when the section or
 * the store property is absent, Redis with host, port and password read from that section, or
 * JDBC. Lookups by id go straight to the store. The current session is resolved per thread: first
 * from a thread-local cache, then from the thread's "X-Access-Token" property, then from
 * ServiceDispatcher.getAccessToken(), and a hit is cached for later calls on that thread. Adding
 * requires the User type and an id not yet in the store; removing also clears the thread cache
 * when it holds that session.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * 业务系统用户UserSession提供者
 *
 */
class AuthenticationUserSessionProviderImpl implements UserSessionProvider {

    private static final Logger logger = Logger.getLogger(AuthenticationUserSessionProviderImpl.class);
    /**
     * Thread-local key for the cached current session, qualified by this class's name so it stays
     * distinct from other keys in ThreadLocalManager.
     */
    private static final String currentSessionKey = AuthenticationUserSessionProviderImpl.class.getName() + "#CurrentSession";

    /**
     * Set once by initSessionStore during construction; every lookup, add and remove below goes
     * through it.
     */
    private UserSessionStore sessionStore;

    AuthenticationUserSessionProviderImpl() {
        this.initSessionStore();
    }

    /**
     * The property value must match a UserSessionStoreType constant name exactly, because valueOf
     * is case-sensitive. For example "Redis" selects Redis, while "redis" throws
     * IllegalArgumentException, which the outer catch turns into an ERPException listing the valid
     * names.
     */
    private void initSessionStore() {
        ConfigurationSection sessionConfig = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
                .getSection("session-configuration");
        if (sessionConfig == null) {
            this.sessionStore = new UserSessionStoreMemoryImpl();
        } else {
            String storeTypePropertyName = "dravedor.framework.security.session.store";
            String sessionStoreText = sessionConfig.getProperty(storeTypePropertyName);
            // A null, empty or whitespace-only value falls back to Memory after a warning that
            // names the property and lists the allowed values.
            if (StringUtils.isBlank(sessionStoreText)) {
                logger.warn(
                        String.format(
                                "Config.xml文件%s属性未配置（默认值：%s），可选属性值：%s",
                                storeTypePropertyName,
                                UserSessionStoreType.Memory.name(),
                                Arrays.stream(UserSessionStoreType.values()).map(Enum::name).collect(Collectors.joining(",")))
                );
                sessionStoreText = UserSessionStoreType.Memory.name();
            }

            try {
                UserSessionStoreType sessionStoreType = UserSessionStoreType.valueOf(sessionStoreText);
                if (sessionStoreType == UserSessionStoreType.Memory) {
                    this.sessionStore = new UserSessionStoreMemoryImpl();
                } else if (sessionStoreType == UserSessionStoreType.Redis) {
                    // Redis needs a hostname and a port, each read again from the same section; a
                    // blank value for either stops construction with an ERPException naming the
                    // missing property.
                    String hostName = ObjectContainer.getInstance(DravedorEnvironment.class)
                            .getConfiguration()
                            .getSection("session-configuration")
                            .getProperty("dravedor.framework.security.session.redis.hostname");
                    if (StringUtils.isBlank(hostName)) {
                        throw new ERPException(ERPExceptionType.ERROR,
                                String.format("Config.xml文件%s属性未配置",
                                        "dravedor.framework.security.session.redis.hostname"
                                )
                        );
                    }

                    String port = ObjectContainer.getInstance(DravedorEnvironment.class)
                            .getConfiguration()
                            .getSection("session-configuration")
                            .getProperty("dravedor.framework.security.session.redis.port");
                    if (StringUtils.isBlank(port)) {
                        throw new ERPException(ERPExceptionType.ERROR,
                                String.format("Config.xml文件%s属性未配置",
                                        "dravedor.framework.security.session.redis.port")
                        );
                    }

                    // Parsing here only validates the port. A value such as "63x9" throws
                    // NumberFormatException, which is caught right here, so the error names the
                    // port property instead of reaching the outer IllegalArgumentException handler
                    // with a misleading store-type message.
                    try {
                        Integer.parseInt(port);
                    } catch (Exception e) {
                        throw new ERPException(ERPExceptionType.ERROR,
                                String.format("Config.xml文件%s属性值无效",
                                        "dravedor.framework.security.session.redis.port")
                        );
                    }

                    // The password has no blank check and is handed to the Redis store exactly as
                    // read.
                    String password = ObjectContainer.getInstance(DravedorEnvironment.class)
                            .getConfiguration()
                            .getSection("session-configuration")
                            .getProperty("dravedor.framework.security.session.redis.password");
                    this.sessionStore = new UserSessionStoreRedisImpl(hostName, Integer.parseInt(port), password);
                } else if (sessionStoreType == UserSessionStoreType.JDBC) {
                    this.sessionStore = new UserSessionStoreJDBCImpl();
                } else {
                    // Reached only by a UserSessionStoreType constant that has no branch above.
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("暂不支持的%s：%s", UserSessionStoreType.class.getSimpleName(), sessionStoreText));
                }
            } catch (IllegalArgumentException e) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format(
                                "Config.xml文件%s属性值%s无效，可选属性值：%s",
                                storeTypePropertyName,
                                sessionStoreText,
                                Arrays.stream(UserSessionStoreType.values()).map(Enum::name).collect(Collectors.joining(","))),
                        e);
            }
        }
    }

    @Override
    public UserSession getUserSession(String sessionId) {
        // Null, empty or whitespace-only ids return null without a store call.
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        return this.sessionStore.getUserSession(sessionId);
    }

    @Override
    public UserSession getCurrentUserSession() {
        // A session cached earlier on this thread is returned at once, so repeated calls within
        // one thread skip the store.
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(currentSessionKey);
        if (userSession != null) {
            return userSession;
        }

        // The thread's "X-Access-Token" property is tried first; the dispatcher's token is
        // consulted only when that lookup finds nothing.
        userSession = this.getUserSession((String) ThreadLocalManager.getProperty("X-Access-Token"));
        if (userSession == null) {
            //依次从header、参数、Cookie中获取鉴权数据
            userSession = this.getUserSession(ServiceDispatcher.getAccessToken());
        }
        // Only a found session is cached, so a miss is looked up again on the next call.
        if (userSession != null) {
            ThreadLocalManager.setProperty(currentSessionKey, userSession);
        }
        return userSession;
    }


    @Override
    public List<UserSession> getUserSessions() {
        // Wraps the store's list read-only, so callers cannot add or remove sessions through it.
        return Collections.unmodifiableList(this.sessionStore.getUserSessions());
    }

    @Override
    public void addUserSession(UserSession session) {
        Objects.requireNonNull(session, "用户会话对象为空");

        // Only User sessions belong here; a duplicate is detected by looking its id up in the
        // store before adding.
        if (session.getSessionType() != SessionType.User) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("%s仅支持%s类型会话", this.getClass().getName(), SessionType.User.name()));
        }
        if (this.sessionStore.getUserSession(session.getUserSessionId()) != null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("用户会话重复：%s", session.getUserSessionId()));
        }
        this.sessionStore.addUserSession(session);
    }

    @Override
    public void removeUserSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        // Clears this thread's cached current session when it is the one being removed, so
        // getCurrentUserSession on this thread no longer returns it. Caches held by other threads
        // are not touched here.
        UserSession currentSession = (UserSession) ThreadLocalManager.getProperty(currentSessionKey);
        if (currentSession != null && currentSession.getUserSessionId().equals(sessionId)) {
            ThreadLocalManager.removeProperty(currentSessionKey);
        }
        this.sessionStore.removeUserSession(sessionId);
    }
}
