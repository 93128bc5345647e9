package dravedor.erp.framework.logging.bean;

//性能XmlHttpRequest日志
public class Log_PerformanceXmlHttpRequest extends AbstractLogRecord {

}
