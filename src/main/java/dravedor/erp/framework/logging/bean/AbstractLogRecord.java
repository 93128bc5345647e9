package dravedor.erp.framework.logging.bean;

/**
 * 日志记录bean的基类，每个子类对应日志数据库的一张表及其映射文件（类名-mapping.xml）
 *
 */
public abstract class AbstractLogRecord {

}
