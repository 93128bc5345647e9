/*
 * Describes a labelled group of dialog fields that Dialog stores as one entry in its controls,
 * with its own ordered field list, size, help text, edit flag and layout. Its add methods mirror
 * Dialog's: the label falls back to the id, explicit editors are marked "Normal", and
 * entity-backed fields take their type and editor from the entity kind, throwing ERPException for
 * other kinds. Layout is private and its setter returns void, so it cannot be chained like the
 * other settings.
 */
package dravedor.erp.gotmodel.form.dialog;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DialogFieldGroup extends DialogItem implements Serializable{

	private static final long serialVersionUID3 = 1L;

	@Deprecated
	public String id;
	@Deprecated
	public String label;
	@Deprecated
	public String helpText;
	@Deprecated
	public int width;
	@Deprecated
	public int height;
	@Deprecated
	public boolean allowEdit = true;
	/**
	 * Defaults to vertical, the same default as the dialog's own layout.
	 */
	private Dialog.Layout layout = Dialog.Layout.vertical;	
	
	@Deprecated
	public List<DialogField> fields = new ArrayList<DialogField>();
	
	/**
	 * Appends to this group's fields rather than to a dialog's controls, so the field is shown
	 * inside the group.
	 */
	public DialogField addDialogField(String id, String label, DialogEditorType type) {
		DialogField df = new DialogField();
		df.id = id;
		if(label == null)
			df.label = id;
		else
			df.label = label;
		df.editorType = type;
		df.type = "Normal";
		fields.add(df);
		return df;
	}
	
	public DialogField addDialogField(String id, String label, Class<?> entity) {
		String entityId = GOTHelper.getEntityId(entity);
		return addDialogField(id, label, entityId);
	}
	
	@Deprecated
	public DialogField addDialogField(String id, String label, String entityId) {
		DialogField df = new DialogField();
		df.id = id;
		if(label == null)
			df.label = id;
		else
			df.label = label;
		df.entityId = entityId;
		// Enum entities get TypeEnum. Data type entities map their data type's value through
		// DialogEditorType.getEnum, which throws when no constant matches.
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		if (entityType == EntityType.Enum) {
			df.type = "Enum";
			df.editorType = DialogEditorType.TypeEnum;
		} else if (entityType == EntityType.DataType) {
			df.type = "DataType";
		
			GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(entityId);
			df.editorType = DialogEditorType.getEnum(dataType.getDravedorDataType().getValue());
							
		} else
			throw new ERPException("DialogField仅支持Enum、DataType类型节点");
		// Reached only after the type is resolved, so a thrown exception leaves fields unchanged.
		this.fields.add(df);
		return df;
	}
	
	public DialogFieldGroup setWidth(int width) {
		this.width = width;
		return this;
	}
	
	public DialogFieldGroup setHeight(int height) {
		this.height = height;
		return this;
	}
	
	public DialogFieldGroup setHelpText(String helpText) {
		this.helpText = helpText;
		return this;
	}
	
	public DialogFieldGroup setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
		return this;
	}

	public Dialog.Layout getLayout() {
		return layout;
	}

	public void setLayout(Dialog.Layout layout) {
		this.layout = layout;
	}
}
