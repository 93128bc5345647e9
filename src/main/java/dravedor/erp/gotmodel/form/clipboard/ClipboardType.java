/*
 * Clipboard target types; DataGrid is the only type declared here.
 */
package dravedor.erp.gotmodel.form.clipboard;

public enum ClipboardType {
    DataGrid
}
