/*
 * Component data type node whose type is fixed to TypeComponent and whose parts are a list of
 * items, each pointing to another data type by ID.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Component类型的DataType，由多个DataTypeArrayItem组成
 */
public class GOT_DataTypeComponent extends GOT_DataType {

    protected List<DataTypeArrayItem> arrayItems = new ArrayList<>();

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeComponent;
    }

    /**
     * Returns the field itself, so adding or removing items on the result changes this node.
     */
    public List<DataTypeArrayItem> getArrayItems() {
        return arrayItems;
    }

    public static class DataTypeArrayItem {

        protected String refDataType_refid; //引用的DataType实体ID
    }
}
