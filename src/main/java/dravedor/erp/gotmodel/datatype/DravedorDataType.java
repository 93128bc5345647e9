/*
 * Basic GOT data types, each holding the text that GOTManagerImpl.readDataType compares with a
 * DataType file's type attribute; Component selects the component reader.
 */
package dravedor.erp.gotmodel.datatype;

/**
 * GOT DataType的基础数据类型，value与DialogEditorType的value一致
 */
public enum DravedorDataType {
    TypeNone("None"),
    TypeString("String"),
    TypeLong("Long"),
    TypeDecimal("Decimal"),
    TypeDate("Date"),
    TypeTime("Time"),
    TypeDateTime("DateTime"),
    TypeBoolean("Boolean"),
    TypeEnum("Enum"),
    TypeComponent("Component");

    private String value;

    DravedorDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
