/*
 * Five severity levels for ERP exceptions, ordered from DEBUG to FATAL.
 */
package dravedor.erp.framework.exception;

/**
 * ERP业务异常的级别，与日志级别对应。
 * 
 */
public enum ERPExceptionType {
    DEBUG, INFO, WARN, ERROR, FATAL
}
