/*
 * Holds one submitted dialog value with its field id, entity id and editor kind, which
 * DialogValues reads to convert it.
 */
package dravedor.erp.gotmodel.form.dialog;

import java.io.Serializable;

@Deprecated
public class DialogValue implements Serializable{
	private static final long serialVersionUID = 1L;

	@Deprecated
	public String id;
	@Deprecated
	public String entityId;
	@Deprecated
	public DialogEditorType editorType;
	@Deprecated
	public Object value;
}
