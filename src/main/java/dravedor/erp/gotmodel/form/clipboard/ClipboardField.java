/*
 * One column of a clipboard: the data field it maps to, its type and label, plus a display length
 * and a decimal count. Both numbers are 0 until set through the chainable setters.
 */
package dravedor.erp.gotmodel.form.clipboard;

import java.io.Serializable;

public class ClipboardField implements Serializable{
    
    private static final long serialVersionUID = 1L;

    @Deprecated
    public String dataField;
    @Deprecated
    public ClipboardFieldType fieldType;
    @Deprecated
    public String label;
    
    @Deprecated
    public int displayLength;
    @Deprecated
    public int numOfDecimals;

    public ClipboardField setDisplayLength(int displayLength) {
        this.displayLength = displayLength;
        return this;
    }

    public ClipboardField setNumOfDecimals(int numOfDecimals) {
        this.numOfDecimals = numOfDecimals;
        return this;
    }
}
