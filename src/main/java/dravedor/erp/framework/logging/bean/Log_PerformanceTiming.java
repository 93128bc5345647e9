package dravedor.erp.framework.logging.bean;

//性能计时日志
public class Log_PerformanceTiming extends AbstractLogRecord {

}
