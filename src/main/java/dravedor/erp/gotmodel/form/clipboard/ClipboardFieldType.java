/*
 * Clipboard field types; the only one declared is a string field.
 */
package dravedor.erp.gotmodel.form.clipboard;

public enum ClipboardFieldType {
    TypeString
}
