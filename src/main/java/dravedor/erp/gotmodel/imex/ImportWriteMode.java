/*
 * Write modes for imports; Save is the only one defined.
 */
package dravedor.erp.gotmodel.imex;

/**
 * 导入的写入方式
 */
public enum ImportWriteMode {
    Save
}
