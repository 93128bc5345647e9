/*
 * Clipboard modes; In is the only mode declared here.
 */
package dravedor.erp.gotmodel.form.clipboard;

public enum ClipboardMode {
    In
}
