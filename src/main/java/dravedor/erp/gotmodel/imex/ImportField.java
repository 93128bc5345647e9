/*
 * Describes one column of an import: the target field name, the column label in the sheet, and
 * flags for whether nulls are allowed, whether the column identifies a row and whether the column
 * takes part. Constructors that get no label reuse the field name, and those that get no active
 * flag set it to true.
 */
package dravedor.erp.gotmodel.imex;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 导入数据列对象定义
 */
public class ImportField {
    private String fieldName;
    private boolean allowNull = true;

    //标识
    private boolean identity = false;

    //Excel表格中是否需要启用当前字段作为导入字段
    private boolean active = true;

    //Excel表格中当前字段的名称
    private String label;

    //对应的GOTField的数据类型
    private DravedorDataType fieldType = DravedorDataType.TypeNone;

    @Deprecated
    protected boolean writeFieldBeforeInit = false;

    public boolean isWriteFieldBeforeInit() {
        return writeFieldBeforeInit;
    }

    public void setWriteFieldBeforeInit(boolean writeFieldBeforeInit) {
        this.writeFieldBeforeInit = writeFieldBeforeInit;
    }

    public ImportField(String fieldName) {
        this.fieldName = fieldName;
        this.label = fieldName;
        this.active = true;
    }

    public ImportField(String fieldName, boolean active) {
        this.fieldName = fieldName;
        this.label = fieldName;
        this.active = active;
    }

    public ImportField(String fieldName, String label) {
        this.fieldName = fieldName;
        this.label = label;
        this.active = true;
    }

    public ImportField(String fieldName, String label, boolean active) {
        this.fieldName = fieldName;
        this.label = label;
        this.active = active;
    }

    public ImportField(String fieldName, String label, boolean identity, boolean active) {
        this.fieldName = fieldName;
        this.label = label;
        this.identity = identity;
        this.active = active;
    }

    public final String getFieldName() {
        return this.fieldName;
    }

    public final String getLabel() {
        return this.label;
    }

    public final DravedorDataType getFieldType () { return this.fieldType; }

    /**
     * Returns this, so the type can be set in the same expression that creates the column;
     * setAllowNull, by contrast, returns nothing.
     */
    public ImportField setFieldType(DravedorDataType fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }


    public boolean getActive() {
        return this.active;
    }

    public boolean getIdentity(){return this.identity;}

}
