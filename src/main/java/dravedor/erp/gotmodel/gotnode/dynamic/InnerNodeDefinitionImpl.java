/*
 * Base node definition whose ids and name are fixed at construction, and whose property list
 * subclasses fill through addProperty. Parent and previous-sibling links can be set only by
 * subclasses, through the protected setters.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class InnerNodeDefinitionImpl implements InnerNodeDefinition {
	private String entityId;
	private String innerId;
	private String name;
	protected List<GOTProperty> properties = new ArrayList<>();
	private String parentId;
	private String prevSiblingId;

	public InnerNodeDefinitionImpl(String entityId, String innerId, String name) {
		this.entityId = entityId;
		this.innerId = innerId;
		this.name = name;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public String getId() {
		return innerId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<GOTProperty> getProperties() {
		// Callers get a read-only view of the list, so changes must go through addProperty; the
		// view still shows properties added later.
		return Collections.unmodifiableList(properties);
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	protected void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getPrevSiblingId() {
		return prevSiblingId;
	}

	protected void setPrevSiblingId(String prevSiblingId) {
		this.prevSiblingId = prevSiblingId;
	}
	
	// Replaces any existing property of the same name
	protected GOTProperty addProperty (String name, String value) {
		GOTProperty property = getProperty(name);
		if (property != null) {
			// Removing the old entry and appending a new one moves the property to the end of the
			// list. The new entry also drops any ref or inner ids that were set on the old one.
			properties.remove(property);
		}
		property = new GOTProperty(name,value);
		properties.add(property);
		return property;
	}


}
