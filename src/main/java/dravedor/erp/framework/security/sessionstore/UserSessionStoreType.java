package dravedor.erp.framework.security.sessionstore;

/**
 * 用户会话存储方式
 *
 */
public enum UserSessionStoreType {

    /**
     * 内存
     */
    Memory,

    /**
     * Redis
     */
    Redis,

    /**
     * 数据库
     */
    JDBC
}
