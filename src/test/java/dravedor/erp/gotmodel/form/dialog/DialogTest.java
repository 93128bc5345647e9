/*
 * Checks the JSON that Dialog and Clipboard produce through FastJsonUtils. It also checks how
 * DravedorDataType values map to DialogEditorType, and how DialogValues converts the string values
 * a client sends back. Setters and add methods return their object, so a dialog is built by
 * chained calls. Date and time default values come out as text. DialogValues turns strings into
 * Long, BigDecimal, Boolean, Date, Time and Integer according to each value's editor type.
 */
package dravedor.erp.gotmodel.form.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.FastJsonUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.clipboard.Clipboard;
import dravedor.erp.gotmodel.form.clipboard.ClipboardFieldType;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 服务端定义的对话框和剪贴板，以客户端读取的JSON输出
 */
public class DialogTest {

	@Test
	public void dialogAndClipboardBecomeClientJson() {
		// The layout is written as the enum's name. The group below sets no layout and reports
		// vertical.
		Dialog dialog = new Dialog("d1", "导入").setWidth(400).setOKLabel("确定").setLayout(Dialog.Layout.horizontal);
		// The null label falls back to the id qty, and a field built from an editor type reports
		// type Normal.
		dialog.addDialogField("qty", null, DialogEditorType.TypeLong).setDefaultValue(5L).setNotNull(true);
		dialog.addDialogField("day", "日期", DialogEditorType.TypeDate).setDefaultValue(Date.valueOf("2024-02-29"));
		DialogFieldGroup group = dialog.addDialogFieldGroup("g", "分组").setAllowEdit(false);
		group.addDialogField("startTime", "开始", DialogEditorType.TypeTime).setDefaultValue(Time.valueOf("08:30:00"));
		// A plain java.util.Date made from a time is written as time text, just like the
		// java.sql.Time before it.
		group.addDialogField("atTime", "时刻", DialogEditorType.TypeTime)
				.setDefaultValue(new java.util.Date(Time.valueOf("09:15:00").getTime()));
		group.addDialogField("endTime", "结束", DialogEditorType.TypeDateTime).setDefaultValue(java.sql.Timestamp.valueOf("2024-02-29 18:00:00"));

		JSONObject json = JSONObject.parseObject(FastJsonUtils.toJSONString(dialog));
		assertEquals("d1", json.get("id"));
		assertEquals("导入", json.get("title"));
		assertEquals(400, json.get("width"));
		assertEquals("确定", json.get("okLabel"));
		assertEquals("horizontal", json.get("layout"));
		JSONArray controls = json.getJSONArray("controls");
		assertEquals(3, controls.size());
		JSONObject qty = controls.getJSONObject(0);
		assertEquals("qty", qty.get("label"));
		assertEquals("Normal", qty.get("type"));
		assertEquals("TypeLong", qty.get("editorType"));
		// The long 5 reads back as Integer 5 because fastjson parses small whole numbers as
		// Integer.
		assertEquals(5, qty.get("defaultValue"));
		assertEquals(true, qty.get("notNull"));
		assertEquals("2024-02-29", controls.getJSONObject(1).get("defaultValue"));
		JSONObject groupJson = controls.getJSONObject(2);
		assertEquals(false, groupJson.get("allowEdit"));
		assertEquals("vertical", groupJson.get("layout"));
		assertEquals("08:30:00", groupJson.getJSONArray("fields").getJSONObject(0).get("defaultValue"));
		assertEquals("09:15:00", groupJson.getJSONArray("fields").getJSONObject(1).get("defaultValue"));
		assertEquals("2024-02-29 18:00:00", groupJson.getJSONArray("fields").getJSONObject(2).get("defaultValue"));

		// A clipboard with no mode or type set serialises as In and DataGrid.
		Clipboard clipboard = new Clipboard("c1").setTitle("粘贴").setIsDataWithHeader(true);
		// The one-argument form uses the id as the label and TypeString as the field type.
		clipboard.addClipboardField("itemId");
		clipboard.addClipboardField("qty", "数量", ClipboardFieldType.TypeString).setNumOfDecimals(2);
		JSONObject clip = JSONObject.parseObject(FastJsonUtils.toJSONString(clipboard));
		assertEquals("In", clip.get("mode"));
		assertEquals("DataGrid", clip.get("type"));
		assertEquals(true, clip.get("isDataWithHeader"));
		assertEquals("itemId", clip.getJSONArray("fields").getJSONObject(0).get("label"));
		assertEquals("TypeString", clip.getJSONArray("fields").getJSONObject(0).get("fieldType"));
		assertEquals(2, clip.getJSONArray("fields").getJSONObject(1).get("numOfDecimals"));
	}

	@Test
	public void dataTypeValuesNameEditorTypesAndUnknownOnesAreRefused() {
		// Every data type except TypeNone has an editor type of the same name, found through its
		// value.
		for (DravedorDataType dataType : DravedorDataType.values()) {
			if (dataType != DravedorDataType.TypeNone) {
				assertEquals(dataType.name(), DialogEditorType.getEnum(dataType.getValue()).name());
			}
		}
		try {
			// TypeNone's value has no editor type and raises an ERPException of type WARN.
			DialogEditorType.getEnum(DravedorDataType.TypeNone.getValue());
			fail("无对应的编辑类型");
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN, e.getType());
		}
	}

	@Test
	public void clientValuesAreCastToTheirEditorTypes() {
		Map<String, DialogValue> values = new HashMap<>();
		put(values, "long", DialogEditorType.TypeLong, "12");
		put(values, "decimal", DialogEditorType.TypeDecimal, "1.50");
		put(values, "boolean", DialogEditorType.TypeBoolean, "true");
		put(values, "date", DialogEditorType.TypeDate, "2024-02-29");
		// An empty date string becomes an object of the same class as SysDateHelper.dateNull(),
		// not null.
		put(values, "noDate", DialogEditorType.TypeDate, "");
		put(values, "time", DialogEditorType.TypeTime, "08:30:00");
		// An enum value is kept as an Integer, here 3.
		put(values, "enum", DialogEditorType.TypeEnum, "3");
		put(values, "string", DialogEditorType.TypeString, "s");
		@SuppressWarnings("unchecked")
		Map<String, Object> cast = (Map<String, Object>) new DialogValues(values).getValues();
		assertEquals(12L, cast.get("long"));
		assertEquals(new BigDecimal("1.50"), cast.get("decimal"));
		assertEquals(Boolean.TRUE, cast.get("boolean"));
		assertEquals(Date.valueOf("2024-02-29"), cast.get("date"));
		assertEquals(SysDateHelper.dateNull().getClass(), cast.get("noDate").getClass());
		assertEquals(Time.valueOf("08:30:00"), cast.get("time"));
		assertEquals(3, cast.get("enum"));
		assertEquals("s", cast.get("string"));
	}

	/**
	 * Fills a DialogValue through its public fields and stores it under its own id.
	 */
	private static void put(Map<String, DialogValue> values, String id, DialogEditorType type, String value) {
		DialogValue dialogValue = new DialogValue();
		dialogValue.id = id;
		dialogValue.editorType = type;
		dialogValue.value = value;
		values.put(id, dialogValue);
	}
}
