/*
 * Describes one node of an entity's inner tree, with parent and sibling links.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.List;

public interface InnerNodeDefinition {

	String getEntityId();

	String getId();

	String getName();

	List<GOTProperty> getProperties();

	/**
	 * Scans in list order and returns the first property whose name matches exactly, or null if
	 * none does.
	 */
	default GOTProperty getProperty(String name) {
		for (GOTProperty property : getProperties()) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	String getParentId();

	String getPrevSiblingId();

}
