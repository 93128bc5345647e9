/*
 * Names the kinds of GOT entity and maps each to its storage folder; for example, Table maps to
 * tables.
 */
package dravedor.erp.gotmodel.core;

/**
 * GOT实体类型，常量名与实体XML根节点名称一致；folder为实体文件在got目录下的子目录
 */
public enum EntityType {
    Table("tables"),
    Enum("enums"),
    DataType("datatypes"),
    Class("classes"),
    Form("forms"),
    Report("reports"),
    Menu("menus"),
    MenuItem("menuitems");

    private String folder;

    EntityType(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }
}
