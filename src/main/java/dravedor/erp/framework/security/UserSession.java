/*
 * Serializable record of one session. Type, id and user are fixed at construction and must be
 * non-null, while name, groups, timestamps, auto-logout value and string properties are set
 * afterwards by whoever builds the session. The constructor stamps login, last-call and presence
 * times with one current-millisecond value and rejects a Service session whose id lacks the
 * "service_" prefix. Groups and properties are handed out read-only, and the static current() asks
 * the current data area's UserSessionManager for the active session.
 */
package dravedor.erp.framework.security;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话对象
 *
 */
public final class UserSession implements Serializable {

    /**
     * Fixed so that serialized sessions stay readable while the class changes in compatible ways.
     */
    private static final long serialVersionUID = -1384091954545806163L;

    /**
     * 会话类型
     */
    private SessionType sessionType;

    /**
     * 会话编号
     */
    private String userSessionId;

    /**
     * 会话用户
     */
    private String userId;

    /**
     * 用户姓名
     */
    private String userName;

    /**
     * 所属用户组
     */
    private List<String> userGroups;

    /**
     * 会话登录时间
     */
    private long loginDate;

    /**
     * 最后一次调用前缀
     */
    private long lastCallPrefix;

    /**
     * 最后一次调用后缀
     */
    private long lastCallSuffix;

    /**
     * 最后心跳时间
     */
    private long lastPresenceTime;

    /**
     * 自动登出时间
     */
    private long autoLogout;

    /**
     * 自定义属性
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * For example, new UserSession(SessionType.Service, "job1", "u") fails in
     * checkServiceIdFormat, while "service_job1" passes; User sessions accept any non-null id.
     */
    public UserSession(SessionType sessionType, String userSessionId, String userId) {
        Objects.requireNonNull(sessionType, "会话类型不允许为空");
        this.sessionType = sessionType;

        Objects.requireNonNull(userSessionId, "会话编号不允许为空");
        this.userSessionId = userSessionId;

        Objects.requireNonNull(userId, "会话用户不允许为空");
        this.userId = userId;

        // The name starts empty, not null, and groups start as an empty mutable list that only
        // addUserGroup grows.
        this.userName = "";
        this.userGroups = new ArrayList<>();

        // The format check runs after the id and type are assigned, because it reads both fields.
        this.checkServiceIdFormat();

        // A single clock read stamps all four times, so they start equal and the last-call and
        // presence times never start before login.
        long sessionLoginDate = System.currentTimeMillis();
        this.loginDate = sessionLoginDate;
        this.lastCallPrefix = sessionLoginDate;
        this.lastCallSuffix = sessionLoginDate;
        this.lastPresenceTime = sessionLoginDate;
    }

    /**
     * 获取会话类型
     */
    public SessionType getSessionType() {
        return sessionType;
    }

    /**
     * 获取会话编号
     */
    public String getUserSessionId() {
        return userSessionId;
    }

    /**
     * 获取会话用户
     */
    public String getUserId() {
        return userId;
    }


    /**
     * 获取用户姓名
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * 设置用户姓名
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 获取所属用户组
     */
    public List<String> getUserGroups() {
        // Read-only, so groups can only be added through addUserGroup.
        return Collections.unmodifiableList(this.userGroups);
    }


    /**
     * 增加用户组
     *
     * @param userGroup 要增加的用户组
     */
    public void addUserGroup(String userGroup) {
        // Null, empty or whitespace-only names are ignored, while repeated names are kept as
        // separate entries.
        if (StringUtils.isNotBlank(userGroup)) {
            this.userGroups.add(userGroup);
        }
    }

    /**
     * 获取会话登录时间
     */
    public long getLoginDate() {
        return loginDate;
    }

    /**
     * 设置会话登陆时间
     *
     * @param loginDate
     */
    public void setLoginDate(long loginDate) {
        this.loginDate = loginDate;
    }

    /**
     * 获取最后一次调用前缀
     */
    public long getLastCallPrefix() {
        return lastCallPrefix;
    }

    /**
     * 设置最后一次调用前缀
     *
     * @param lastCallPrefix
     */
    public void setLastCallPrefix(long lastCallPrefix) {
        this.lastCallPrefix = lastCallPrefix;
    }

    /**
     * 获取最后一次调用后缀
     */
    public long getLastCallSuffix() {
        return lastCallSuffix;
    }

    /**
     * 设置最后一次调用后缀
     *
     * @param lastCallSuffix
     */
    public void setLastCallSuffix(long lastCallSuffix) {
        this.lastCallSuffix = lastCallSuffix;
    }

    /**
     * 获取最后一次心跳时间
     */
    public long getLastPresenceTime() {
        return lastPresenceTime;
    }

    /**
     * 设置最后一次心跳时间
     *
     * @param lastPresenceTime
     */
    public void setLastPresenceTime(long lastPresenceTime) {
        this.lastPresenceTime = lastPresenceTime;
    }

    /**
     * 获取自动登出时间
     */
    public long getAutoLogout() {
        return autoLogout;
    }

    /**
     * 设置自动登出时间
     *
     * @param autoLogout
     */
    public void setAutoLogout(long autoLogout) {
        this.autoLogout = autoLogout;
    }

    /**
     * 获取某一属性的值
     *
     * @param key 属性键
     * @return 属性值
     */
    public String getProperty(String key) {
        return this.properties.get(key);
    }

    /**
     * 获取自定义属性列表
     * <p>
     * 注：返回结果为不可修改的MAP
     * </p>
     */
    public Map<String, String> getPropertys() {
        // Read-only; changes go through setProperty, setPropertys, removeProperty or
        // clearPropertys.
        return Collections.unmodifiableMap(this.properties);
    }


    /**
     * 设置某一属性的值
     *
     * @param key 属性键
     * @param value 属性值
     */
    public void setProperty(String key, String value) {
        this.properties.put(key, value);
    }

    /**
     * 配置自定义属性列表
     *
     * @param propertys 属性列表
     */
    public void setPropertys(Map<String, String> propertys) {
        // Merges into the existing map instead of replacing it. A null map is ignored, and keys
        // already present take the new values.
        if (propertys != null) {
            this.properties.putAll(propertys);
        }
    }

    /**
     * 移除某一属性
     *
     * @param key 属性键
     */
    public void removeProperty(String key) {
        this.properties.remove(key);
    }

    /**
     * 清空所有属性
     */
    public void clearPropertys() {
        this.properties.clear();
    }

    /**
     * 返回当前用户会话
     *
     * @return 当前用户会话
     */
    public static UserSession current() {
        // Returns null when the current data area has no UserSessionManager instance.
        UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
        if (userSessionManager != null) {
            return userSessionManager.getCurrentSession();
        } else {
            return null;
        }
    }

    /**
     * 校验对应的会话类型与会话id的格式有效性
     */
    private void checkServiceIdFormat() {
        // Raises a WARN-level ERPException, while the providers raise their own checks at ERROR
        // level.
        if (this.sessionType == SessionType.Service && !this.userSessionId.startsWith("service_")) {
            throw new ERPException(ERPExceptionType.WARN, String.format("%s并不符合服务标识的设计规范", this.userSessionId));
        }
    }
}
