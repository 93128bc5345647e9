/*
 * Holds one named string property of a node definition, with an optional value, optional ids of a
 * referenced entity and inner node, and its own inner id. The name is fixed at construction, while
 * every other field can change through setters.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.Objects;

public class GOTProperty {
	private String name;
	private String value;
	private String refEntitytId;
	private String refInnerId;
	private String innerId;
	
	public GOTProperty(String name, String value) {
		// A null name is rejected here so that name lookups can call getName().equals without a
		// null check.
		Objects.requireNonNull(name, "Property属性name不允许为空");
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRefEntitytId() {
		return refEntitytId;
	}

	public void setRefEntitytId(String refEntitytId) {
		this.refEntitytId = refEntitytId;
	}

	public String getRefInnerId() {
		return refInnerId;
	}

	public void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}

	public String getInnerId() {
		return innerId;
	}

	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	@Override
	public String toString() {
		return "FormItemProperty [name=" + name + ", value=" + value + ", refEntitytId=" + refEntitytId + ", refInnerId="
				+ refInnerId + ", innerId=" + innerId + "]";
	}

}
