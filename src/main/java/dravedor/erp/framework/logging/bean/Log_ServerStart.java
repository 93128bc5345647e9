package dravedor.erp.framework.logging.bean;

//服务器启动日志
public class Log_ServerStart extends AbstractLogRecord {

}
