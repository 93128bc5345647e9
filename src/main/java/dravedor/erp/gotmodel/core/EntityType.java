package dravedor.erp.gotmodel.core;

/**
 * GOT实体类型，常量名与实体XML根节点名称一致
 */
public enum EntityType {
    Table,
    Enum,
    DataType,
    Class,
    Form,
    Report,
    Menu,
    MenuItem
}
