/*
 * Result kinds for queries; Properties is the only value.
 */
package dravedor.erp.gotmodel.query;

/**
 * 查询结果的类型
 */
public enum QueryType {
    Properties
}
