/*
 * Kinds of layer class: Table maps to the tables package and Class maps to classes.
 */
package dravedor.erp.framework.core;

/**
 * 层中类的类型，对应层包下的classes、tables
 */
public enum LayerClassType {
	Class, Table
}
