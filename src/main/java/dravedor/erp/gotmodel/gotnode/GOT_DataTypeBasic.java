/*
 * Data type node for basic types that returns its stored DravedorDataType unchanged and carries
 * the table and field IDs from a DataTypeRelation.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

/**
 * 基础类型（String、Long、Date等）的DataType，String类型可通过DataTypeRelation关联到表字段
 */
public class GOT_DataTypeBasic extends GOT_DataType {

    protected DravedorDataType dravedorDataType;
    protected String relationTableId;   //DataTypeRelation关联的表ID
    protected String relationFieldId;   //DataTypeRelation关联的表字段ID

    @Override
    public DravedorDataType getDravedorDataType() {
        return dravedorDataType;
    }
}
