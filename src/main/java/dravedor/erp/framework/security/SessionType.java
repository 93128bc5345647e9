package dravedor.erp.framework.security;

/**
 * 会话类型
 *
 */
public enum SessionType {

    /**
     * 业务系统用户会话
     */
    User,

    /**
     * 后台服务会话，会话编号以service_开头
     */
    Service
}
