package dravedor.erp.framework.logging.bean;

//画面操作日志
public class Log_DravedorForm extends AbstractLogRecord {

}
