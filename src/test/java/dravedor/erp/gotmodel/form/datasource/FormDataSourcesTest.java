/*
 * Tests FormDataSources and the doLookupRecordRestore service on form tstsol.401, built by
 * FormServicesEndpointTest.startWithSolution with a query limit of 3 rows. The first test checks
 * how data sources are grouped and linked. It then restores Item rows by their own recId and by
 * the recId of the linked Owner row, and checks the error replies. The second test fills the
 * temporary source Tmp through TemporaryDSDataManager, then reads, pages and clears it. Both tests
 * share one started application and its inserted rows.
 */
package dravedor.erp.gotmodel.form.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.services.FormServicesEndpointTest;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.test.TestWebApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 画面TstForm的数据源组：主数据源Owner；主数据源Item（关联Owner）及其左外连接的ItemOwner；临时数据源Tmp（关联Owner）
 */
public class FormDataSourcesTest {

	private static final String GOT = "dravedor.erp.gotmodel.services.GOTService";
	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// A limit of 3 lets the two items of owner O1 come back, but makes an unpaged read of all
		// 4 items fail.
		webApp = FormServicesEndpointTest.startWithSolution(3);
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	/**
	 * Sends one FormDataSourceGroupArg given as JSON text and returns the result object. The
	 * shared result helper has already asserted status 0.
	 */
	private static JSONObject restore(String arg) throws Exception {
		return (JSONObject) FormServicesEndpointTest.result(webApp, GOT, "doLookupRecordRestore", "[\"FormDataSourceGroupArg\"]", "[" + arg + "]");
	}

	/**
	 * Returns the first column of the first row as a long. This lets the tests use the RecId
	 * values the database assigned instead of fixed numbers.
	 */
	private static long recId(String sql) {
		return ((Number) DAOHelper.sqlQueryToListAliasMap(sql, null, 0, 1).get(0).values().iterator().next()).longValue();
	}

	@Test
	public void groupsAreLinkedAsTheFormSaysAndRestoreReadsTheirRows() throws Exception {
		FormDataSources sources = FormDataSources.create("tstsol.401");
		// ItemOwner forms no group of its own: it joins Item, so it appears in Item's alias list
		// right after Item.
		assertEquals(new java.util.HashSet<>(Arrays.asList("Owner", "Item", "Tmp")), sources.groups.keySet());
		FormDataSourceGroup items = sources.groups.get("Item");
		assertEquals(Arrays.asList("Item", "ItemOwner"), items.aliasList);
		assertSame(sources.groups.get("Owner"), items.linkGroup);
		// The compiled solution has a nested class TstForm$Item, so that class is used. ItemOwner
		// has no such class and is a plain FormDataSource.
		assertEquals("tstsol.layers.app.forms.TstForm$Item", sources.getDataSourceByAlias("Item").getClass().getName());
		assertEquals(FormDataSource.class, sources.getDataSourceById("ItemOwner").getClass());

		long itemA = recId("select RecId from TstItem where code = 'A'");
		// Restoring by recId gives one row whose keys take the form alias.field. Item and joined
		// ItemOwner columns therefore sit in the same map.
		JSONObject result = restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Item\",\"recId\":" + itemA + "}");
		assertEquals("Item", result.getString("groupAlias"));
		assertEquals("[\"Item\",\"ItemOwner\"]", result.getJSONArray("aliasList").toJSONString());
		assertEquals(1, result.getIntValue("maxCounts"));
		JSONObject row = result.getJSONArray("dataResult").getJSONObject(0);
		assertEquals("A", row.getString("Item.Code"));
		assertEquals("Ann", row.getString("ItemOwner.OwnerName"));
		// 左外连接：没有负责人的物料
		row = restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Item\",\"recId\":" + recId("select RecId from TstItem where code = 'D'") + "}")
				.getJSONArray("dataResult").getJSONObject(0);
		// Item D points at O9, which has no TstOwner row. The row is still returned, and its
		// joined column is present with a null value.
		assertEquals("O9", row.getString("Item.Owner"));
		assertTrue(row.containsKey("ItemOwner.OwnerName"));
		assertNull(row.get("ItemOwner.OwnerName"));
		// 所连接组（Owner）的记录O1的物料
		JSONArray ofOwner = restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Item\",\"linkRecId\":" + recId("select RecId from TstOwner where ownerId = 'O1'") + "}")
				.getJSONArray("dataResult");
		// Items A and B both point at O1, so two rows come back, with B second.
		assertEquals(2, ofOwner.size());
		assertEquals("B", ofOwner.getJSONObject(1).getString("Item.Code"));

		// Errors come back with status 1 and the service message after "Invoke failed: ". A group
		// alias must name a group, not a source joined into one, such as ItemOwner.
		JSONObject response = FormServicesEndpointTest.call(webApp, GOT, "doLookupRecordRestore", "[\"FormDataSourceGroupArg\"]", "[{\"formId\":\"tstsol.499\"}]");
		assertEquals("Invoke failed: Form【id=tstsol.499】不存在", response.getString("msg"));
		response = FormServicesEndpointTest.call(webApp, GOT, "doLookupRecordRestore", "[\"FormDataSourceGroupArg\"]", "[{\"formId\":\"tstsol.401\",\"groupAlias\":\"ItemOwner\"}]");
		assertEquals("Invoke failed: Form【id=tstsol.401】没有数据源组【ItemOwner】", response.getString("msg"));
		// 不分页时超过最大查询行数（3）
		response = FormServicesEndpointTest.call(webApp, GOT, "doLookupRecordRestore", "[\"FormDataSourceGroupArg\"]", "[{\"formId\":\"tstsol.401\",\"groupAlias\":\"Item\"}]");
		// The message is passed as the assertion text, so any other failure shows what was
		// returned.
		assertTrue(response.getString("msg"), response.getString("msg").contains("数据上限3条"));
		// TstLoop的数据源A、B互相连接，C连接的D不存在
		response = FormServicesEndpointTest.call(webApp, GOT, "doLookupRecordRestore", "[\"FormDataSourceGroupArg\"]", "[{\"formId\":\"tstsol.402\",\"groupAlias\":\"A\"}]");
		// The form is refused as a whole, even though group A is the one asked for.
		assertEquals("Invoke failed: Form【id=tstsol.402】有数据源不能连接到主根数据源", response.getString("msg"));
	}

	@Test
	public void temporaryRowsAreAppendedQueriedAndCleared() throws Exception {
		// Tmp is taken from the GOTManager form model as a FormDataSourceRoot, the type
		// TemporaryDSDataManager works on.
		GOT_Form.FormDataSourceRoot tmp = (GOT_Form.FormDataSourceRoot) ObjectContainer.getInstance(GOTManager.class).getForm("tstsol.401").getFormDataSource("Tmp");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String code : new String[] { "X", "Y", "Z" }) {
			Map<String, Object> data = new HashMap<>();
			data.put("code", code);
			// Only X gets an owner, O1, which the linkRecId query below relies on.
			if ("X".equals(code)) {
				data.put("owner", "O1");
			}
			rows.add(data);
		}
		// The rows carry no recId; the check below shows the ones assigned are above 100000000,
		// far from the database's small RecIds.
		TemporaryDSDataManager.appendData(tmp, rows);
		JSONArray data = restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Tmp\"}").getJSONArray("dataResult");
		assertEquals(3, data.size());
		long recIdY = data.getJSONObject(1).getLongValue("recId");
		assertTrue(recIdY > 100000000L);
		JSONObject one = restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Tmp\",\"recId\":" + recIdY + "}");
		// A restored temporary row holds only the keys it was given plus recId, with plain field
		// names. Restored Item rows use alias-prefixed keys instead.
		assertEquals(JSON.parseArray("[{\"code\":\"Y\",\"recId\":" + recIdY + "}]"), one.getJSONArray("dataResult"));
		assertEquals("[\"Tmp\"]", one.getJSONArray("aliasList").toJSONString());
		// 只查所连接组（Owner）记录O1的行
		JSONArray ofOwner = restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Tmp\",\"linkRecId\":" + recId("select RecId from TstOwner where ownerId = 'O1'") + "}").getJSONArray("dataResult");
		assertEquals(1, ofOwner.size());
		assertEquals("X", ofOwner.getJSONObject(0).getString("code"));

		// 分页及最后一页
		FormDataSourceGroupResult page = TemporaryDSDataManager.executeQuery(tmp, null, true, -999999, 2, false);
		// The index -999999 with page size 2 yields the last page: 3 rows minus 2 gives startIndex
		// 1 and 2 records.
		assertEquals(1, page.startIndex);
		assertEquals(3, page.maxCounts);
		assertEquals(2, page.recordCounts);

		TemporaryDSDataManager.clearByRecId(tmp, recIdY);
		// With paging off, the two remaining rows come back in the order they were appended.
		assertEquals(Arrays.asList("X", "Z"), codes(TemporaryDSDataManager.executeQuery(tmp, null, false, 0, 0, true)));
		TemporaryDSDataManager.clearAll(tmp);
		// An emptied Tmp still restores without error and reports maxCounts 0.
		assertEquals(0, restore("{\"formId\":\"tstsol.401\",\"groupAlias\":\"Tmp\"}").getIntValue("maxCounts"));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> codes(FormDataSourceGroupResult result) {
		List<Object> codes = new ArrayList<>();
		for (Map<String, Object> row : (List<Map<String, Object>>) result.dataResult) {
			codes.add(row.get("code"));
		}
		return codes;
	}
}
