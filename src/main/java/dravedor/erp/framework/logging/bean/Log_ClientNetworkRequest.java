package dravedor.erp.framework.logging.bean;

//客户端网络请求日志
public class Log_ClientNetworkRequest extends AbstractLogRecord {

}
