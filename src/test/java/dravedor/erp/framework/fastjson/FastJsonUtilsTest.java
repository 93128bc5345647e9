/*
 * Tests FastJsonUtils reading and writing. On read, a field declared as Object is resolved from a
 * "remoteClass" entry, or from a first key "0" naming a java.util class, and a class outside the
 * accepted set raises a JSONException; without a hint the value stays a JSONObject. On write,
 * BigDecimal becomes a plain string, SQL dates, times and timestamps use fixed text forms, and the
 * framework's null date values come out as JSON null while the key is kept. Holder and Bill are
 * the public-field target types for both directions.
 */
package dravedor.erp.framework.fastjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * JSON读写：Object类型的值按remoteClass提示解析（只接受框架及方案自身的类）；日期、小数及空日期的写出
 */
public class FastJsonUtilsTest {

	/**
	 * The Object field forces the hint lookup; the trailing after field checks that parsing
	 * carries on correctly past the nested value.
	 */
	public static class Holder {
		public Object value;
		public String after;
	}

	public static class Bill {
		public String name;
		public BigDecimal amount;
		public Date date;
		public Time time;
		public Timestamp stamp;
		public Date nullDate;
		public Object missing;
	}

	@Test
	public void objectValuesFollowTheRemoteClassHint() {
		// Once remoteClass picks Bill, its field types drive conversion: the amount string becomes
		// a BigDecimal keeping its scale, and the date string a java.sql.Date.
		Holder holder = FastJsonUtils.parseObject("{\"value\":{\"remoteClass\":\"" + Bill.class.getName()
				+ "\",\"name\":\"n\",\"amount\":\"1.50\",\"date\":\"2024-02-29\"},\"after\":\"x\"}", Holder.class);
		Bill bill = (Bill) holder.value;
		assertEquals("n", bill.name);
		assertEquals(new BigDecimal("1.50"), bill.amount);
		assertEquals(Date.valueOf("2024-02-29"), bill.date);
		assertEquals("x", holder.after);

		// A java.util class named by remoteClass is accepted, and the other entries become its
		// contents.
		holder = FastJsonUtils.parseObject("{\"value\":{\"remoteClass\":\"java.util.HashMap\",\"a\":1},\"after\":\"x\"}", Holder.class);
		assertEquals(HashMap.class, holder.value.getClass());
		assertEquals(1, ((Map<?, ?>) holder.value).get("a"));
		assertEquals("x", holder.after);

		// Second hint form: a first key "0" holding a java.util class name.
		holder = FastJsonUtils.parseObject("{\"value\":{\"0\":\"java.util.HashMap\",\"k\":\"v\"},\"after\":\"x\"}", Holder.class);
		assertEquals(HashMap.class, holder.value.getClass());
		assertEquals("v", ((Map<?, ?>) holder.value).get("k"));

		// 首个键为"0"但不是java.util类名时，按普通对象解析，其后的内容照常解析
		holder = FastJsonUtils.parseObject("{\"value\":{\"0\":\"a\",\"1\":\"b\"},\"after\":\"x\"}", Holder.class);
		// The value stays a generic JSONObject with both numeric keys as ordinary entries.
		assertEquals("a", ((JSONObject) holder.value).get("0"));
		assertEquals("b", ((JSONObject) holder.value).get("1"));
		assertEquals("x", holder.after);

		// With no hint at all, a nested array stays a JSON array inside a JSONObject.
		holder = FastJsonUtils.parseObject("{\"value\":{\"a\":[1,2]},\"after\":\"x\"}", Holder.class);
		assertEquals("[1,2]", ((JSONObject) holder.value).getJSONArray("a").toJSONString());
	}

	@Test
	public void remoteClassOutsideTheProgramIsRefused() {
		try {
			// java.awt.Point is outside the accepted classes, so parsing stops with a
			// JSONException that names it.
			FastJsonUtils.parseObject("{\"value\":{\"remoteClass\":\"java.awt.Point\",\"x\":1}}", Holder.class);
			fail("只接受框架及方案自身的类");
		} catch (JSONException e) {
			assertEquals("不接受的remoteClass：java.awt.Point", e.getMessage());
		}
	}

	@Test
	public void datesDecimalsAndNullDatesAreWritten() {
		Bill bill = new Bill();
		bill.name = "n";
		// 1E+3 is written as the string "1000", in plain notation with no exponent and not as a
		// JSON number.
		bill.amount = new BigDecimal("1E+3");
		bill.date = Date.valueOf("2024-02-29");
		bill.time = Time.valueOf("13:05:09");
		bill.stamp = Timestamp.valueOf("2024-02-29 13:05:09");
		// dateNull gives the framework's null-date value; it is written as null while the key
		// stays.
		bill.nullDate = SysDateHelper.dateNull();
		JSONObject json = JSONObject.parseObject(FastJsonUtils.toJSONString(bill));
		assertEquals("1000", json.get("amount"));
		assertEquals("2024-02-29", json.get("date"));
		assertEquals("13:05:09", json.get("time"));
		assertEquals("2024-02-29 13:05:09", json.get("stamp"));
		assertTrue(json.containsKey("nullDate"));
		assertEquals(null, json.get("nullDate"));
		// missing was never set, yet its key is present, so null fields are written rather than
		// dropped.
		assertTrue(json.containsKey("missing"));

		Map<String, Object> map = new LinkedHashMap<>();
		// 0.10 keeps its trailing zero, showing scale survives output; realDate checks that an
		// ordinary date is not mistaken for a null marker.
		map.put("decimal", new BigDecimal("0.10"));
		map.put("date", SysDateHelper.dateNull());
		map.put("time", SysTimeHelper.timeNull());
		map.put("dateTime", SysDateTimeHelper.dateTimeNull());
		map.put("realDate", Date.valueOf("1900-01-01"));
		// LinkedHashMap keeps insertion order, so the whole output can be compared as one string.
		assertEquals("{\"decimal\":\"0.10\",\"date\":null,\"time\":null,\"dateTime\":null,\"realDate\":\"1900-01-01\"}",
				FastJsonUtils.toJSONString(map));
	}
}
