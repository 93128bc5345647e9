/*
 * Import modes; Append is the only one defined.
 */
package dravedor.erp.gotmodel.imex;

/**
 * 导入方式
 */
public enum ImportMode {
    Append
}
