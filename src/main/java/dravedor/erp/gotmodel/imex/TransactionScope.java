/*
 * Transaction scopes for imports; Global is the only option.
 */
package dravedor.erp.gotmodel.imex;

/**
 * 导入的事务范围
 */
public enum TransactionScope {
    Global
}
