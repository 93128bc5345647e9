/*
 * Checks that a dialog field defined from a GOT entity takes its type and editor type from that
 * entity. Before the application starts, one Enum, two DataType and one Table XML file are written
 * into the sys layer of the environment copy, so the loaded model holds them. Fields are then
 * added by class or by entity id, and the dialog is serialised with FastJsonUtils. An entity that
 * is neither Enum nor DataType is refused with an ERPException, and so is an id with no entity.
 */
package dravedor.erp.gotmodel.form.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 对话框字段按GOT实体（Enum、DataType）定类型：实体文件放入环境副本的sys层，由启动的Web应用加载GOT模型
 */
public class DialogEntityFieldTest {

	/** 运行时类的简单名称即实体名称 */
	static class ShipMode {
	}

	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The empty map leaves the configuration unchanged. The files are written between
		// construction and start, so they are in place when start runs.
		webApp = new TestWebApp(Collections.<String, String>emptyMap());
		File got = new File(webApp.getRoot(), "Project/Server/Layers/sys/model/got");
		write(new File(got, "enums/ShipMode.xml"), "<Enum id=\"dravedor.df.basedata.2901\" name=\"ShipMode\">"
				+ "<EnumItem id=\"1\" name=\"Air\"><Properties><Property><Name>Value</Name><Value>0</Value></Property></Properties></EnumItem>"
				+ "</Enum>");
		write(new File(got, "datatypes/ShipDate.xml"), "<DataType id=\"dravedor.df.basedata.3901\" name=\"ShipDate\" type=\"Date\"/>");
		write(new File(got, "datatypes/ShipQty.xml"), "<DataType id=\"dravedor.df.basedata.3902\" name=\"ShipQty\" type=\"Decimal\"/>");
		write(new File(got, "tables/ShipOrder.xml"), "<Table id=\"dravedor.df.basedata.1901\" name=\"ShipOrder\"/>");
		webApp.start();
	}

	private static void write(File file, String xml) throws Exception {
		// Each file gets a UTF-8 XML declaration ahead of its element.
		FileUtils.writeStringToFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml, StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	@Test
	public void fieldsAreTypedByTheirEnumOrDataTypeEntity() {
		Dialog dialog = new Dialog("ship", "发货");
		// Passing the class finds the Enum named ShipMode, so entityId becomes that Enum's id and
		// the editor type is TypeEnum.
		dialog.addDialogField("mode", "方式", ShipMode.class);
		// A null label falls back to the field id, as the label check on date shows.
		dialog.addDialogField("date", null, "dravedor.df.basedata.3901");
		dialog.addDialogFieldGroup("g", "数量").addDialogField("qty", "数量", "dravedor.df.basedata.3902");

		// Serialising and reparsing checks the JSON a client would read. The controls array keeps
		// the order in which fields and groups were added, with the group's own fields nested
		// under fields.
		JSONArray controls = JSONObject.parseObject(FastJsonUtils.toJSONString(dialog)).getJSONArray("controls");
		JSONObject mode = controls.getJSONObject(0);
		assertEquals("Enum", mode.get("type"));
		assertEquals("TypeEnum", mode.get("editorType"));
		assertEquals("dravedor.df.basedata.2901", mode.get("entityId"));
		JSONObject date = controls.getJSONObject(1);
		assertEquals("DataType", date.get("type"));
		// The DataType's type attribute, Date or Decimal, gives the editor type TypeDate or
		// TypeDecimal.
		assertEquals("TypeDate", date.get("editorType"));
		assertEquals("date", date.get("label"));
		JSONObject qty = controls.getJSONObject(2).getJSONArray("fields").getJSONObject(0);
		assertEquals("DataType", qty.get("type"));
		assertEquals("TypeDecimal", qty.get("editorType"));
	}

	@Test
	public void otherEntitiesAreRefused() {
		// 1901 is a Table entity and 9999 has no entity; both give the same message.
		for (String entityId : new String[] { "dravedor.df.basedata.1901", "dravedor.df.basedata.9999" }) {
			try {
				new Dialog("d", "t").addDialogField("x", null, entityId);
				fail("只支持Enum、DataType实体：" + entityId);
			} catch (ERPException e) {
				assertEquals("DialogField仅支持Enum、DataType类型节点", e.getMessage());
			}
			// DialogFieldGroup does the same check as Dialog, so both are tried for each id.
			try {
				new DialogFieldGroup().addDialogField("x", null, entityId);
				fail("只支持Enum、DataType实体：" + entityId);
			} catch (ERPException e) {
				assertEquals("DialogField仅支持Enum、DataType类型节点", e.getMessage());
			}
		}
	}
}
