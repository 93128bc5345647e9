/*
 * Row types for imports; DravedorRecord is the only value.
 */
package dravedor.erp.gotmodel.imex;

/**
 * 导入的行类型
 */
public enum ImportRowType {
    DravedorRecord
}
