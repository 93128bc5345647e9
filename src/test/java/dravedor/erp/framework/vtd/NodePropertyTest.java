/*
 * Checks that NodeProperty.setAttribute writes innerid, refentityid and refinnerid in one call,
 * and that attribute values holding quotes, ampersands and angle brackets come back unchanged.
 * Each test edits Property nodes found by the property helper and calls applyModifier so the edits
 * reach the XML. It then parses asXML() into a fresh entity and reads the attributes from that
 * entity.
 */
package dravedor.erp.framework.vtd;

import static org.junit.Assert.assertEquals;

import com.ximpleware.VTDNav;

import org.junit.Test;

/**
 * NodeProperty.setAttribute一次设置三个编号：已有的更新，空的删除，缺少的插入
 */
public class NodePropertyTest {

	@Test
	public void setAttributeSetsTheThreeIdsTogether() throws Exception {
		EntityNode entity = EntityNode.parse("<Form id=\"a.1\" name=\"F\"><Properties><Property><Name>A</Name><Value/></Property>"
				+ "<Property refentityid=\"x.1\"><Name>B</Name><Value/></Property>"
				+ "<Property innerid=\"1\" refentityid=\"x.1\" refinnerid=\"2\"><Name>C</Name><Value/></Property></Properties></Form>");
		// A has none of the three attributes, so all three are inserted.
		property(entity, "A").setAttribute("3", "y.1", "4");
		// B already has refentityid, which is updated in place. The expected map order shows the
		// two inserted attributes placed ahead of it.
		property(entity, "B").setAttribute("5", "y.2", "6");
		// The empty refinnerid removes the attribute C already had, so C's reread map holds two
		// entries.
		property(entity, "C").setAttribute("7", "y.3", "");
		entity.applyModifier();

		// The attributes are read from a fresh parse of asXML(), so the edits count only if
		// applyModifier wrote them into the XML text.
		EntityNode reread = EntityNode.parse(entity.asXML());
		assertEquals("{innerid=3, refentityid=y.1, refinnerid=4}", property(reread, "A").getAttributes().toString());
		assertEquals("{innerid=5, refinnerid=6, refentityid=y.2}", property(reread, "B").getAttributes().toString());
		assertEquals("{innerid=7, refentityid=y.3}", property(reread, "C").getAttributes().toString());
	}

	@Test
	public void attributeValuesWithQuotesAndMarkupReadBackIdentical() throws Exception {
		EntityNode entity = EntityNode.parse("<Form id=\"a.1\" name=\"F\"><Properties>"
				+ "<Property innerid=\"1\"><Name>A</Name><Value/></Property></Properties></Form>");
		String value = "Tom & \"Jerry\" <x> 'y'";
		// The same value goes through setAttribute, as innerid with nulls for the other two, and
		// through setAttributeValue under a free name. The reread checks require both write paths
		// to give it back unchanged.
		property(entity, "A").setAttribute(value, null, null);
		property(entity, "A").setAttributeValue("label", value);
		entity.applyModifier();

		NodeProperty reread = property(EntityNode.parse(entity.asXML()), "A");
		assertEquals(value, reread.getInnerId());
		assertEquals(value, reread.getAttributeValue("label"));
	}

	/**
	 * Finds the Property element whose Name child equals name and wraps its VTD index. The acquire
	 * and release calls are paired in finally, so the navigator is given back even if the XPath
	 * lookup throws.
	 */
	private static NodeProperty property(EntityNode entity, String name) throws Exception {
		VTDNav nav = entity.acquireEntityNav();
		try {
			VTDUtils.toXPathElement(nav, "/Form/Properties/Property[Name='" + name + "']");
			return new NodeProperty(entity, nav.getCurrentIndex());
		} finally {
			entity.releaseEntityNav();
		}
	}
}
