/*
 * Serializable description of a clipboard: an id, mode, type, display settings, an optional data
 * payload and an ordered list of fields. Setters return this, so settings can be chained after
 * construction. The addClipboardField overloads create, append and return each field, so that
 * field's own settings can be chained next. Every constructor initializes fields, which is the
 * only member not marked deprecated.
 */
package dravedor.erp.gotmodel.form.clipboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Clipboard implements Serializable{
    
    private static final long serialVersionUID = 1L;
    @Deprecated
    public String id;
    @Deprecated
    public ClipboardMode mode;
    @Deprecated
    public ClipboardType type;
    @Deprecated
    public String title;
    @Deprecated
    public String promptInfo;
    public List<ClipboardField> fields;
    @Deprecated
    public boolean isDataWithHeader;
    @Deprecated
    public int width;
    @Deprecated
    public int height;
    @Deprecated
    public String okLabel;
    @Deprecated
    public String cancelLabel;

    /**
     * Defaults to mode In and type DataGrid; fields starts as an empty list, so adding fields
     * never hits null.
     */
    public Clipboard(String id) {
        this.id = id;
        this.mode = ClipboardMode.In;
        this.type = ClipboardType.DataGrid;
        this.fields = new ArrayList<>();
    }

    /**
     * Mode and type are taken as given, including null.
     */
    public Clipboard(String id, ClipboardMode mode, ClipboardType type) {
        this.id = id;
        this.mode = mode;
        this.type = type;
        this.fields = new ArrayList<>();
    }
    
    /**
     * Stays null until setGroupAlias is called.
     */
    @Deprecated
    public String groupAlias = null;
    @Deprecated
    public Object data;

    public Clipboard setTitle(String title) {
        this.title = title;
        return this;
    }

    public Clipboard setPromptInfo(String promptInfo) {
        this.promptInfo = promptInfo;
        return this;
    }

    public Clipboard setIsDataWithHeader(boolean isDataWithHeader) {
        this.isDataWithHeader = isDataWithHeader;
        return this;
    }

    public Clipboard setWidth(int width) {
        this.width = width;
        return this;
    }

    public Clipboard setHeight(int height) {
        this.height = height;
        return this;
    }

    public Clipboard setOKLabel(String okLabel) {
        this.okLabel = okLabel;
        return this;
    }

    public Clipboard setCancelLabel(String cancelLabel) {
        this.cancelLabel = cancelLabel;
        return this;
    }

    public Clipboard setData(Object data) {
        this.data = data;
        return this;
    }

    public Clipboard setGroupAlias(String groupAlias) {
        this.groupAlias = groupAlias;
        return this;
    }
    
    /**
     * Fields are kept in the order they are added; adding the same dataField twice creates two
     * entries.
     */
    public ClipboardField addClipboardField(String dataField,String label,ClipboardFieldType fieldType){
        ClipboardField field = new ClipboardField();
        field.dataField = dataField;
        field.fieldType = fieldType;
        field.label = label;
        this.fields.add(field);
        return field;
    }
    
    /**
     * Defaults the field type to TypeString.
     */
    public ClipboardField addClipboardField(String dataField,String label){
        ClipboardField field = new ClipboardField();
        field.dataField = dataField;
        field.fieldType = ClipboardFieldType.TypeString;
        field.label = label;
        this.fields.add(field);
        return field;
    }
    
    /**
     * Uses the data field name as its label too; for example, addClipboardField("qty") gives label
     * "qty" and type TypeString.
     */
    public ClipboardField addClipboardField(String dataField){
        ClipboardField field = new ClipboardField();
        field.dataField = dataField;
        field.fieldType = ClipboardFieldType.TypeString;
        field.label = dataField;
        this.fields.add(field);
        return field;
    }

}
