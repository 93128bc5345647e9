/*
 * Turns a map of submitted DialogValue objects into a map from the same keys to typed values,
 * converting each string by its editor kind through DataTypeHelper.
 */
package dravedor.erp.gotmodel.form.dialog;

import dravedor.erp.gotmodel.datatype.DataTypeHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Deprecated
@SuppressWarnings("unchecked")
public class DialogValues implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled once in the constructor; getValues returns this map itself, not a copy.
	 */
	private Map<String, Object> valueMap = new HashMap<String, Object>();

	@Deprecated
	public DialogValues(Object v) {
		//值转换
		if (v == null)
			return;

		Map tmp = (Map)v;
		for (Object o : tmp.keySet()) { 
			DialogValue tmpValue = (DialogValue)tmp.get(o);
			// Each value is read as a String before conversion, so a TypeLong entry holding "42"
			// becomes the result of castLong("42").
			String value = (String)tmpValue.value;
			// String and Component values, and any editor kind not listed here, keep their
			// original value. Converted results are written back into the input DialogValue before
			// being stored.
			if (tmpValue.editorType == DialogEditorType.TypeString) {
				//不用处理
			} else if (tmpValue.editorType == DialogEditorType.TypeLong) {
				tmpValue.value = DataTypeHelper.castLong(value);
			} else if (tmpValue.editorType == DialogEditorType.TypeDecimal) {
				tmpValue.value = DataTypeHelper.castDecimal(value);
			} else if (tmpValue.editorType == DialogEditorType.TypeBoolean) {
				tmpValue.value = DataTypeHelper.castBoolean(value);
			} else if (tmpValue.editorType == DialogEditorType.TypeDate) {
				tmpValue.value = DataTypeHelper.castDate(value);
			} else if (tmpValue.editorType == DialogEditorType.TypeTime) {
				tmpValue.value = DataTypeHelper.castTime(value);
			} else if (tmpValue.editorType == DialogEditorType.TypeEnum) {
				tmpValue.value = DataTypeHelper.castEnum(value);
			} else if (tmpValue.editorType == DialogEditorType.TypeComponent) {
				//不用处理
			}
			
			valueMap.put((String)o, tmpValue.value);
		}
	}

	public Object getValues() {
		return valueMap;
	}
}
