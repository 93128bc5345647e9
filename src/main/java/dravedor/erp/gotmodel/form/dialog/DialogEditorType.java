/*
 * Lists the editor kinds a dialog field can use, each paired with a string that toString returns
 * and getEnum matches back.
 */
package dravedor.erp.gotmodel.form.dialog;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

public enum DialogEditorType {
	TypeString("String"),
	TypeLong("Long"),
    TypeDecimal("Decimal"),
    TypeDate("Date"),
    TypeTime("Time"),
    TypeDateTime("DateTime"),
    TypeBoolean("Boolean"),
    TypeEnum("Enum"),
    TypeComponent("Component"),
    TypeLabel("Label");
	
	private String value;
	
	DialogEditorType(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return value;
	}
		
	/**
	 * Linear scan with a case-sensitive equals: "Long" gives TypeLong, while "long" or null
	 * matches nothing and throws ERPException at WARN level.
	 */
	public static DialogEditorType getEnum(String value) {
		for (DialogEditorType t : DialogEditorType.values()) {
			if (t.value.equals(value)) {
				return t;
			}
		}
		
		throw new ERPException(ERPExceptionType.WARN, String.format("无法找到与字符串'%s'对应的DialogEditorType枚举！", value));
	}
}
