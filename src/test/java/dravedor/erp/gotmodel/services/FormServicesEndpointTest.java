/*
 * Builds the tstsol solution on disk, compiles its Java classes, starts the web application and
 * inserts rows. It then calls the universal view, lookup, form loading and report services through
 * the service endpoint, checking results and error messages. startWithSolution, call and result
 * are public so other test classes can reuse the setup with their own query limit. Model XML comes
 * from the prop, table and source string helpers, and record classes come from record. The
 * application is started only after compilation. This class uses a limit of 2 rows, which the
 * unpaged lookup exceeds.
 */
package dravedor.erp.gotmodel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 方案tstsol（表TstOwner、TstItem，画面TstForm、TstLoop，报表TstItemReport）中有数据时，经服务端点调用通用视图、参照、画面加载及报表
 */
public class FormServicesEndpointTest {

	private static final String GOT = "dravedor.erp.gotmodel.services.GOTService";
	private static TestWebApp webApp;

	/**
	 * 写入并编译方案tstsol，以最大查询行数maxListSize启动Web应用，在账套DAT中插入数据：
	 * 负责人O1 Ann、O2 Bob（两行相同）、O3 Bea；物料A(O1,5)、B(O1,7)、C(O2,1)、D(O9,2)
	 */
	public static TestWebApp startWithSolution(int maxListSize) throws Exception {
		// Replaces the configured max list size of 10000 with maxListSize. The match includes the
		// surrounding quote and angle bracket, so only that value changes.
		TestWebApp app = new TestWebApp(Collections.singletonMap("query.max_list_size\">10000<", "query.max_list_size\">" + maxListSize + "<"));
		File solution = new File(app.getRoot(), "Project/Server/Layers/app/tstsol");
		// Application.xml names the solution class compiled below.
		write(solution, "Application.xml", "<solution><solutionClass>tstsol.TstSolution</solutionClass></solution>");
		// OwnerRef is a String DataType whose relation points at field 1 of table tstsol.101.
		// Fields that extend it, such as TstItem.Owner, are the ones lookup follows to TstOwner.
		write(solution, "model/got/datatypes/OwnerRef.xml", "<DataType id=\"tstsol.301\" name=\"OwnerRef\" type=\"String\"><Properties/>"
				+ "<DataTypeRelation id=\"1\" name=\"Relation\"><DataTypeRelationItem id=\"2\" name=\"TstOwner\"><Properties>"
				+ "<Property refentityid=\"tstsol.101\" refinnerid=\"1\"><Name>Field</Name><Value/></Property></Properties>"
				+ "</DataTypeRelationItem></DataTypeRelation></DataType>");
		// An id after the colon makes the field extend that DataType. TstItem.Code has none, which
		// gives the no-related-table error in the lookup test.
		write(solution, "model/got/tables/TstOwner.xml", table("tstsol.101", "TstOwner", "OwnerId:tstsol.301", "OwnerName", "FromDate"));
		write(solution, "model/got/tables/TstItem.xml", table("tstsol.102", "TstItem", "Code", "Owner:tstsol.301", "Qty"));
		// FormDataSourcesTest relies on these properties. RelationSource makes a separate group
		// linked to Owner, while JoinSource with OuterJoin puts ItemOwner into Item's group.
		write(solution, "model/got/forms/TstForm.xml", "<Form id=\"tstsol.401\" name=\"TstForm\"><Properties>" + prop("Label", "物料")
				+ "</Properties><FormDataSources>" + source("1", "Owner", "tstsol.101", "") + source("2", "Item", "tstsol.102", prop("RelationSource", "Owner"))
				+ source("3", "ItemOwner", "tstsol.101", prop("JoinSource", "Item") + prop("JoinType", "OuterJoin"))
				+ source("4", "Tmp", "tstsol.102", prop("Temporary", "true") + prop("RelationSource", "Owner")) + "</FormDataSources><FormDesign/></Form>");
		// A and B join each other, and C joins D, which does not exist; this form feeds the
		// refused-form check.
		write(solution, "model/got/forms/TstLoop.xml", "<Form id=\"tstsol.402\" name=\"TstLoop\"><Properties/><FormDataSources>" + source("1", "A", "tstsol.102", prop("JoinSource", "B"))
				+ source("2", "B", "tstsol.102", prop("JoinSource", "A")) + source("3", "C", "tstsol.102", prop("JoinSource", "D")) + "</FormDataSources><FormDesign/></Form>");
		// Owner has no Aggregate and becomes the grouping column, while Qty is summed and Code
		// counted. For O1 this gives Qty 5+7=12 and Code 2.
		write(solution, "model/got/reports/TstItemReport.xml", "<Report id=\"tstsol.801\" name=\"TstItemReport\"><Properties>"
				+ prop("Label", "物料汇总") + "<Property refentityid=\"tstsol.102\"><Name>Table</Name><Value/></Property></Properties><ReportFields>"
				+ "<ReportField id=\"1\" name=\"Owner\"><Properties/></ReportField>"
				+ "<ReportField id=\"2\" name=\"Qty\"><Properties>" + prop("Aggregate", "Sum") + "</Properties></ReportField>"
				+ "<ReportField id=\"3\" name=\"Code\"><Properties>" + prop("Aggregate", "Count") + "</Properties></ReportField></ReportFields></Report>");
		File src = new File(app.getRoot(), "src");
		// The solution class only needs empty lifecycle methods, and its name must match
		// Application.xml.
		write(src, "tstsol/TstSolution.java", "package tstsol; public class TstSolution extends " + Solution.class.getName()
				+ " { public void registerObjects() {} public void initialize() {} public void destroy() {} }");
		// A field without a type is a String, so all three owner fields are Strings; qty in
		// TstItem is an int.
		write(src, "tstsol/layers/app/tables/TstOwner.java", record("TstOwner", "ownerId", "ownerName", "fromDate"));
		write(src, "tstsol/layers/app/tables/TstItem.java", record("TstItem", "code", "owner", "int qty"));
		write(src, "tstsol/layers/app/forms/TstForm.java", "package tstsol.layers.app.forms; public class TstForm { public static class Item extends "
				+ FormDataSource.class.getName() + " {} }");
		// The class path is the location Solution was loaded from, so the generated sources
		// compile against the framework classes.
		String classpath = new File(Solution.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler returns 0 on success and writes into binary/classes under the solution.
		// start is called only afterwards, so those classes are in place when it runs.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d", new File(solution, "binary/classes").getPath(),
				new File(src, "tstsol/TstSolution.java").getPath(), new File(src, "tstsol/layers/app/tables/TstOwner.java").getPath(),
				new File(src, "tstsol/layers/app/tables/TstItem.java").getPath(), new File(src, "tstsol/layers/app/forms/TstForm.java").getPath()));
		app.start();
		// The rows go through a session of the DAT session factory in one transaction, committed
		// before any test runs.
		Session session = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "DAT").getSessionFactory().openSession();
		session.beginTransaction();
		// O2 Bob is inserted twice with identical values, so lookup's distinct count of 3 can be
		// checked.
		for (String row : new String[] { "'O1','Ann','2024-01-01'", "'O2','Bob','2024-02-01'", "'O2','Bob','2024-02-01'", "'O3','Bea','2024-03-01'" }) {
			session.createNativeQuery("insert into TstOwner (ownerId, ownerName, fromDate) values (" + row + ")").executeUpdate();
		}
		// Item D points at O9, which has no owner row; the outer join and the report both use
		// this.
		for (String row : new String[] { "'A','O1',5", "'B','O1',7", "'C','O2',1", "'D','O9',2" }) {
			session.createNativeQuery("insert into TstItem (code, owner, qty) values (" + row + ")").executeUpdate();
		}
		session.getTransaction().commit();
		session.close();
		return app;
	}

	private static void write(File dir, String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
	}

	private static String prop(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	//字段为“名称”或“名称:继承的DataType”
	private static String table(String id, String name, String... fields) {
		// Field ids count from 1 in argument order, so OwnerId gets id 1, the field the OwnerRef
		// relation points at.
		StringBuilder xml = new StringBuilder("<Table id=\"" + id + "\" name=\"" + name + "\"><Properties>" + prop("Label", name) + "</Properties><TableFields>");
		for (int i = 0; i < fields.length; i++) {
			String[] field = fields[i].split(":");
			xml.append("<TableField id=\"" + (i + 1) + "\" name=\"" + field[0] + "\"><Properties>"
					+ (field.length > 1 ? "<Property refentityid=\"" + field[1] + "\"><Name>Extends</Name><Value/></Property>" : "") + "</Properties></TableField>");
		}
		return xml.append("</TableFields></Table>").toString();
	}

	/**
	 * tableId goes into the refentityid attribute of the Table property. The properties string is
	 * inserted as given, empty for none.
	 */
	private static String source(String id, String name, String tableId, String properties) {
		return "<FormDataSource id=\"" + id + "\" name=\"" + name + "\"><Properties><Property refentityid=\"" + tableId + "\"><Name>Table</Name><Value/></Property>"
				+ properties + "</Properties><FormDataSourceFields/><FormDataSourceFieldGroups/><FormDataSourceRelation/></FormDataSource>";
	}

	//记录类，字段为“名称”（String）或“类型 名称”
	private static String record(String name, String... fields) {
		StringBuilder java = new StringBuilder("package tstsol.layers.app.tables; public class " + name + " extends dravedor.erp.gotmodel.table.DravedorRecord<" + name + "> {");
		for (String field : fields) {
			// A field written as type and name is split on the space; a bare name becomes a
			// String. For example, "int qty" gives an int property named qty.
			String type = field.contains(" ") ? field.split(" ")[0] : "String", property = field.contains(" ") ? field.split(" ")[1] : field;
			// Only the first letter is capitalised for the accessors: qty gives getQty and setQty.
			String upper = Character.toUpperCase(property.charAt(0)) + property.substring(1);
			java.append(String.format(" private %s %s; public %s get%s() { return %s; } public void set%s(%s v) { %s = v; }",
					type, property, type, upper, property, upper, type, property));
		}
		return java.append("}").toString();
	}

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = startWithSolution(2);
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	/**
	 * Sends one command and returns the whole reply, whatever its status.
	 */
	public static JSONObject call(TestWebApp app, String service, String method, String argTypes, String argValues) throws Exception {
		return app.callService(TestWebApp.command(service, method, argTypes, argValues), null);
	}

	public static Object result(TestWebApp app, String service, String method, String argTypes, String argValues) throws Exception {
		JSONObject response = call(app, service, method, argTypes, argValues);
		// Asserts status 0, with the reply text as the failure message, and returns only result.
		assertEquals(response.toJSONString(), 0, response.getIntValue("status"));
		return response.get("result");
	}

	/**
	 * Asserts status 1 and returns msg for error checks.
	 */
	private static String failure(String service, String method, String argTypes, String argValues) throws Exception {
		JSONObject response = call(webApp, service, method, argTypes, argValues);
		assertEquals(response.toJSONString(), 1, response.getIntValue("status"));
		return response.getString("msg");
	}

	private static final String VIEW = UniversalViewService.class.getName();
	/**
	 * executeQuery takes a QueryTable, then a start row and a page size: 0,2 reads the first two
	 * rows and 2,2 the next two.
	 */
	private static final String QUERY = "[\"QueryTable\",\"int\",\"int\"]";

	@Test
	public void universalViewAnswersThePageOfRowsAndItsSql() throws Exception {
		String queryTable = "{\"table\":\"TstItem\",\"fields\":[\"Code\",\"Qty\"],\"ranges\":[{\"field\":\"Qty\",\"operator\":\">=\",\"value\":2}],\"orderBy\":[\"Qty desc\"]}";
		// Qty >= 2 keeps B 7, A 5 and D 2. Ordered by Qty descending, rows 0 and 1 are B and A,
		// and row 2 is D.
		assertEquals(JSON.parseArray("[{\"Code\":\"B\",\"Qty\":7},{\"Code\":\"A\",\"Qty\":5}]"), result(webApp, VIEW, "executeQuery", QUERY, "[" + queryTable + ",0,2]"));
		assertEquals(JSON.parseArray("[{\"Code\":\"D\",\"Qty\":2}]"), result(webApp, VIEW, "executeQuery", QUERY, "[" + queryTable + ",2,2]"));
		// Fields map to lower-case columns aliased back to their model names in quotes. The range
		// value is bound as parameter p0 instead of being written into the SQL.
		assertEquals("select t.code as \"Code\", t.qty as \"Qty\" from TstItem t where t.qty >= :p0 order by t.qty desc",
				result(webApp, VIEW, "sqlPreview", "[\"QueryTable\"]", "[" + queryTable + "]"));
		// 未给字段时为RecId及全部字段，按RecId排序
		JSONArray all = (JSONArray) result(webApp, VIEW, "executeQuery", QUERY, "[{\"table\":\"tstsol.102\"},3,10]");
		// A table can be named by its id. Starting at row 3 in RecId order gives the fourth item,
		// D, with RecId 4.
		assertEquals(JSON.parseObject("{\"RecId\":4,\"Code\":\"D\",\"Owner\":\"O9\",\"Qty\":2}"), all.getJSONObject(0));

		assertEquals("Invoke failed: 表【TstItem】没有字段【Price】", failure(VIEW, "sqlPreview", "[\"QueryTable\"]", "[{\"table\":\"TstItem\",\"fields\":[\"Price\"]}]"));
		// An operator the service does not accept is refused with a message about the operator. An
		// order-by text that is not a field plus a direction is refused with one about sorting.
		assertTrue(failure(VIEW, "sqlPreview", "[\"QueryTable\"]", "[{\"table\":\"TstItem\",\"ranges\":[{\"field\":\"Qty\",\"operator\":\"; drop\"}]}]").contains("运算符"));
		assertTrue(failure(VIEW, "sqlPreview", "[\"QueryTable\"]", "[{\"table\":\"TstItem\",\"orderBy\":[\"Qty; drop\"]}]").contains("排序"));
		assertEquals("Invoke failed: 表【NoTable】不存在", failure(VIEW, "sqlPreview", "[\"QueryTable\"]", "[{\"table\":\"NoTable\"}]"));
	}

	/**
	 * In the calls below, the eight arguments are: the field as table.field (a solution prefix is
	 * accepted), the field the input is matched on, a JSON base condition and the input value.
	 * They are followed by a paging flag, a start index, a page size and a final flag.
	 */
	private static final String LOOKUP = "[\"String\",\"String\",\"String\",\"Object\",\"boolean\",\"int\",\"int\",\"boolean\"]";

	private static JSONObject lookup(String args) throws Exception {
		return (JSONObject) result(webApp, GOT, "doLookup", LOOKUP, args);
	}

	@Test
	public void lookupAnswersTheDistinctRowsOfTheRelatedTablePaged() throws Exception {
		// 负责人表有字段FromDate，四行中两行相同：总数为去重后的3
		JSONObject first = lookup("[\"TstItem.Owner\",null,null,null,true,0,2,true]");
		// Four owner rows, two of them identical, give 3 distinct rows; the page holds 2 of them.
		assertEquals(3, first.getIntValue("maxCounts"));
		assertEquals(2, first.getIntValue("recordCounts"));
		assertEquals(JSON.parseArray("[{\"OwnerId\":\"O1\",\"OwnerName\":\"Ann\",\"FromDate\":\"2024-01-01\"},{\"OwnerId\":\"O2\",\"OwnerName\":\"Bob\",\"FromDate\":\"2024-02-01\"}]"),
				first.getJSONArray("dataResult"));
		// 最后一页为最后pageSize行
		JSONObject last = lookup("[\"TstItem.Owner\",null,null,null,true,-999999,2,false]");
		// -999999 with page size 2 gives the last 2 of 3 rows, so startIndex is 1 and O3 comes
		// second.
		assertEquals(1, last.getIntValue("startIndex"));
		assertEquals("O3", last.getJSONArray("dataResult").getJSONObject(1).getString("OwnerId"));
		// 按输入值开头筛选、基本条件
		JSONObject filtered = lookup("[\"tstsol.TstItem.Owner\",\"OwnerName\",null,\"B\",true,0,10,true]");
		// Matched on OwnerName, input B keeps Bob and Bea but not Ann, and the two Bob rows count
		// once, giving 2.
		assertEquals(2, filtered.getIntValue("maxCounts"));
		assertEquals("Bea", filtered.getJSONArray("dataResult").getJSONObject(1).getString("OwnerName"));
		// With paging off, the base condition OwnerName = Bob plus input O leave one distinct row,
		// within the limit of 2.
		JSONObject based = lookup("[\"TstItem.Owner\",null,\"{\\\"OwnerName\\\":\\\"Bob\\\"}\",\"O\",false,0,0,true]");
		assertEquals(1, based.getIntValue("maxCounts"));
		// 不分页时超过最大查询行数（2）
		assertTrue(failure(GOT, "doLookup", LOOKUP, "[\"TstItem.Owner\",null,null,null,false,0,0,true]").contains("数据上限2条"));

		// Code extends nothing, so it has no related table. An unknown field is reported against
		// TstItem, but an unknown match field is reported against the related TstOwner.
		assertEquals("Invoke failed: 字段【TstItem.Code】没有关联的表", failure(GOT, "doLookup", LOOKUP, "[\"TstItem.Code\",null,null,null,true,0,2,true]"));
		assertEquals("Invoke failed: 表【TstItem】没有字段【Nothing】", failure(GOT, "doLookup", LOOKUP, "[\"TstItem.Nothing\",null,null,null,true,0,2,true]"));
		assertEquals("Invoke failed: 表【TstOwner】没有字段【Nothing】", failure(GOT, "doLookup", LOOKUP, "[\"TstItem.Owner\",\"Nothing\",null,\"B\",true,0,2,true]"));
	}

	private static final String LOAD = "[\"String\",\"String\",\"String\",\"String\",\"String\",\"String\",\"Map\"]";

	@Test
	public void formLoadOmitsTheDefinitionWhoseMd5TheClientHas() throws Exception {
		// The form is asked for by name. With no md5 sent, the reply carries the definition JSON
		// and its md5.
		JSONObject whole = (JSONObject) result(webApp, GOT, "loadFormWhole", LOAD, "[null,\"TstForm\",\"u1\",null,null,null,null]");
		assertEquals("tstsol.401", whole.getString("formId"));
		JSONObject standard = JSON.parseObject(whole.getString("standard"));
		assertEquals("Form", standard.getString("qname"));
		assertEquals("TstForm", standard.getString("name"));
		String md5 = whole.getString("md5Standard");
		// Sending back the matching md5 leaves standard present but null. A different md5, as in
		// the third call, gets the definition again.
		whole = (JSONObject) result(webApp, GOT, "loadFormWhole", LOAD, "[\"m1\",\"tstsol.401\",\"u1\",\"" + md5 + "\",null,null,{}]");
		assertEquals("m1", whole.getString("menuItemId"));
		assertEquals(md5, whole.getString("md5Standard"));
		assertTrue(whole.containsKey("standard"));
		assertNull(whole.get("standard"));
		assertNotNull(((JSONObject) result(webApp, GOT, "loadFormWhole", LOAD, "[null,\"tstsol.401\",null,\"other\",null,null,null]")).getString("standard"));

		// loadDataSetFormWhole gives the same md5 for the form and follows the same rule when that
		// md5 is sent back.
		JSONObject dataSet = (JSONObject) result(webApp, GOT, "loadDataSetFormWhole", "[\"String\",\"String\",\"String\",\"String\"]", "[\"TstForm\",\"u1\",null,null]");
		assertEquals(md5, dataSet.getString("md5Standard"));
		dataSet = (JSONObject) result(webApp, GOT, "loadDataSetFormWhole", "[\"String\",\"String\",\"String\",\"String\"]", "[\"TstForm\",\"u1\",\"" + md5 + "\",null]");
		assertNull(dataSet.get("standard"));

		// An unknown form id or data set name fails with that name in the message.
		assertEquals("Invoke failed: Form【id=tstsol.499】不存在", failure(GOT, "loadFormWhole", LOAD, "[null,\"tstsol.499\",null,null,null,null,null]"));
		assertEquals("Invoke failed: 数据集【NoForm】不存在", failure(GOT, "loadDataSetFormWhole", "[\"String\",\"String\",\"String\",\"String\"]", "[\"NoForm\",null,null,null]"));
	}

	private static final String REPORT = "[\"String\",\"CommandArg\"]";

	@Test
	public void reportIsComputedFromTheRows() throws Exception {
		// With no condition, items group by Owner: O1 has A and B, O2 has C, and O9 has D. The
		// columns follow the ReportField order.
		JSONObject report = JSON.parseObject((String) result(webApp, GOT, "callReport", REPORT, "[null,{\"name\":\"TstItemReport\"}]"));
		assertEquals("物料汇总", report.getString("label"));
		assertEquals("[\"Owner\",\"Qty\",\"Code\"]", report.getJSONArray("columns").toJSONString());
		assertEquals(JSON.parseArray("[{\"Owner\":\"O1\",\"Qty\":12,\"Code\":2},{\"Owner\":\"O2\",\"Qty\":1,\"Code\":1},{\"Owner\":\"O9\",\"Qty\":2,\"Code\":1}]"),
				report.getJSONArray("rows"));
		// A JSON condition on Owner leaves only O9's row.
		report = JSON.parseObject((String) result(webApp, GOT, "callReport", REPORT, "[\"{\\\"Owner\\\":\\\"O9\\\"}\",{\"name\":\"TstItemReport\"}]"));
		assertEquals(JSON.parseArray("[{\"Owner\":\"O9\",\"Qty\":2,\"Code\":1}]"), report.getJSONArray("rows"));

		assertEquals("Invoke failed: 报表【NoReport】不存在", failure(GOT, "callReport", REPORT, "[null,{\"name\":\"NoReport\"}]"));
		// A condition naming a field the table lacks fails with the same message the universal
		// view gives.
		assertEquals("Invoke failed: 表【TstItem】没有字段【Price】", failure(GOT, "callReport", REPORT, "[\"{\\\"Price\\\":1}\",{\"name\":\"TstItemReport\"}]"));
	}
}
