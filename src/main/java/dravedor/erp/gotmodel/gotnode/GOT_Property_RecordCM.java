package dravedor.erp.gotmodel.gotnode;

/**
 * Table的RecordCM属性：记录创建、修改时写入的信息
 */
public enum GOT_Property_RecordCM {
    None,               //不记录
    Session,            //仅记录SessionId
    DateTimeBy,         //记录日期、时间及用户
    DateTimeBySession   //记录日期、时间、用户及SessionId
}
