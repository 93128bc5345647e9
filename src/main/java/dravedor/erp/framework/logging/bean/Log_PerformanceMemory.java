package dravedor.erp.framework.logging.bean;

//性能内存日志
public class Log_PerformanceMemory extends AbstractLogRecord {

}
