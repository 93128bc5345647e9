package dravedor.erp.framework.logging.bean;

//服务调用日志
public class Log_ServiceDispatcher extends AbstractLogRecord {

}
