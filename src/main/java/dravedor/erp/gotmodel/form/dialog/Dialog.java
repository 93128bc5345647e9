/*
 * Builds a dialog description: an id, title, size, button labels, layout and alignment settings,
 * and an ordered list of controls. Each setter returns the same instance so calls can be chained.
 * addDialogField and addDialogFieldGroup create a DialogField or DialogFieldGroup, append it to
 * controls in call order, and return it for further configuration. For an entity-backed field, the
 * entity kind is looked up through ObjectContainer. Enum entities get an Enum editor, data type
 * entities map their data type's value string to a DialogEditorType, and other kinds throw
 * ERPException.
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

@SuppressWarnings("unchecked")
public class Dialog implements Serializable{
	private static final long serialVersionUID = 1L;	
	
	@Deprecated
	public String id;
	@Deprecated
	public String title;
	/**
	 * Raw list holding DialogField and DialogFieldGroup objects in the order they were added.
	 */
	@Deprecated
	public List controls = new ArrayList();
	@Deprecated
	public int width;
	@Deprecated
	public int height;
	/**
	 * Starts at -1 rather than 0, unlike width and height, until setMinWidth or setMinHeight is
	 * called.
	 */
	@Deprecated
	public int minWidth = -1;
	@Deprecated
	public int minHeight = -1;	
	@Deprecated
	public boolean runOnClient;
	@Deprecated
	public String okLabel;
	@Deprecated
	public String cancelLabel;
	@Deprecated
	public Layout layout = Layout.vertical;
	@Deprecated
	public HorizontalAlign horizontalAlign = HorizontalAlign.center;
	@Deprecated
	public VerticalAlign verticalAlign = VerticalAlign.middle;
	@Deprecated
	public String groupAlias = null;
	@Deprecated
	public HorizontalAlign bottomHorizontalAlign = HorizontalAlign.center;
	
	@Deprecated
	public Dialog(String id) {
		this.id = id;
	}
	
	public Dialog(String dialogId, String title) {
		this.id = dialogId;
		this.title = title;
	}
	
	public Dialog setWidth(int width) {
		this.width = width;
		return this;
	}
	
	public Dialog setHeight(int height) {
		this.height = height;
		return this;
	}
	
	public Dialog setMinWidth(int minWidth) {
		this.minWidth = minWidth;
		return this;
	}
	
	public Dialog setMinHeight(int minHeight) {
		this.minHeight = minHeight;
		return this;
	}
	
	public Dialog setRunOnClient(boolean runOnClient) {
		this.runOnClient = runOnClient;
		return this;
	}
	
	public Dialog setOKLabel(String okLabel) {
		this.okLabel = okLabel;
		return this;
	}
	
	public Dialog setCancelLabel(String cancelLabel) {
		this.cancelLabel = cancelLabel;
		return this;
	}
	
	public Dialog setLayout(Layout layout) {
		this.layout = layout;
		return this;
	}
	
	public Dialog setHorizontalAlign(HorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
		return this;
	}
	
	public Dialog setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
		return this;
	}
	
	public Dialog setGroupAlias(String groupAlias) {
		this.groupAlias = groupAlias;
		return this;
	}
	
	public Dialog setBottomHorizontalAlign(HorizontalAlign horizontalAlign) {
		this.bottomHorizontalAlign = horizontalAlign;
		return this;
	}		
	
	/**
	 * A null label falls back to the id, so addDialogField("qty", null, TypeLong) gets label
	 * "qty". The type "Normal" marks an editor given explicitly rather than derived from an
	 * entity.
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
		this.controls.add(df);
		return df;
	}
	
	/**
	 * Resolves the class to an entity id through GOTHelper and delegates to the string overload,
	 * so the same entity-kind rules and exception apply.
	 */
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
		// The entity kind decides both the field's type string and its editor.
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		if (entityType == EntityType.Enum) {
			df.type = "Enum";
			df.editorType = DialogEditorType.TypeEnum;
		} else if (entityType == EntityType.DataType) {
			df.type = "DataType";
		
			GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(entityId);
			// The data type's value string must equal one of DialogEditorType's values, so "Date"
			// gives TypeDate; otherwise getEnum throws.
			df.editorType = DialogEditorType.getEnum(dataType.getDravedorDataType().getValue());
							
		} else
			throw new ERPException("DialogField仅支持Enum、DataType类型节点");
		// Reached only after the type is resolved, so a thrown exception leaves controls
		// unchanged.
		this.controls.add(df);
		return df;
	}
	
	/**
	 * Fields added to the returned group go into the group's own list, not into this dialog's
	 * controls.
	 */
	public DialogFieldGroup addDialogFieldGroup(String id, String label) {
		DialogFieldGroup group = new DialogFieldGroup();
		group.id = id;
		group.label = label;
		this.controls.add(group);
		return group;
	}
	
	public static enum Layout {
	    vertical, horizontal
	}
	
	public static enum HorizontalAlign {
	    center, left, right
	}
	
	public static enum VerticalAlign {
		middle, top, bottom
	}
}
