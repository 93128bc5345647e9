package dravedor.erp.framework.logging.bean;

//客户端行为日志
public class Log_ClientBehavior extends AbstractLogRecord {

}
