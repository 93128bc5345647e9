/*
 * Describes one input field of a dialog: its id, label, type, editor kind, optional entity and
 * display settings, set through setters that return the same instance for chaining. Fields are
 * created by Dialog or DialogFieldGroup, which fill id, label, type and editorType before the
 * caller sets anything else. setDefaultValue turns date and time values into strings through
 * DataTypeHelper, picking the format from the value's class, the editor kind and the field id.
 */
package dravedor.erp.gotmodel.form.dialog;

import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.Serializable;

@SuppressWarnings("unchecked")
public class DialogField extends DialogItem implements Serializable{
	private static final long serialVersionUID2 = 1L;
	
	@Deprecated
	public String id;
	@Deprecated
	public String type;
	@Deprecated
	public DialogEditorType editorType;
	@Deprecated
	public String entityId;
	@Deprecated
	public String label;
	@Deprecated
	public String helpText;
	@Deprecated
	public Object defaultValue;
	@Deprecated
	public int displayLength;
	@Deprecated
	public int displayHeight;
	@Deprecated
	public int width;
	@Deprecated
	public int height;
	@Deprecated
	public boolean allowEdit = true;
	@Deprecated
	public boolean notNull = false;
	
	public DialogField setHelpText(String helpText) {
		this.helpText = helpText;
		return this;
	}
	
	/**
	 * Formatting reads id and editorType, so they must already be set; the add methods that create
	 * fields set both before returning.
	 */
	public DialogField setDefaultValue(Object defaultValue) {
		this.defaultValue = formatDefaultValue(id, defaultValue);
		return this;
	}
	
	public DialogField setDisplayLength(int displayLength) {
		this.displayLength = displayLength;
		return this;
	}
	
	public DialogField setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
		return this;
	}
	
	public DialogField setWidth(int width) {
		this.width = width;
		return this;
	}
	
	public DialogField setHeight(int height) {
		this.height = height;
		return this;
	}
	
	public DialogField setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
		return this;
	}
	
	public DialogField setNotNull(boolean notNull) {
		this.notNull = notNull;
		return this;
	}
	
	/**
	 * java.sql.Date and java.sql.Time are checked before java.util.Date because both extend it and
	 * would otherwise take the generic branch. For a plain java.util.Date, a TypeDateTime editor
	 * gives a date-time string. Otherwise a case-sensitive "Time" in the field name picks a time
	 * string, so "startTime" is formatted as a time and "startDate" as a date. Non-date values,
	 * including null, are kept as they are.
	 */
	private Object formatDefaultValue(String fieldName, Object value) {
		Object result;
		if(value instanceof java.sql.Date) {
			DravedorDataType dataType = DravedorDataType.TypeDate;
			result = DataTypeHelper.castToString(dataType, value);
		} else if(value instanceof java.sql.Time) {
			DravedorDataType dataType = DravedorDataType.TypeTime;
			result = DataTypeHelper.castToString(dataType, value);
		} else if(value instanceof java.util.Date) {
			DravedorDataType dataType;
			if(editorType == DialogEditorType.TypeDateTime)
				dataType = DravedorDataType.TypeDateTime;
			else if(fieldName.indexOf("Time") == -1)
				dataType = DravedorDataType.TypeDate;
			else
				dataType = DravedorDataType.TypeTime; 
			result = DataTypeHelper.castToString(dataType, value);
		} else {
			result = value;
		}
	
		return result;
	}
}
