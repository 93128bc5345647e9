/*
 * Builds a test web app whose layer directories hold a small demo solution with tables, enums,
 * data types, forms and menus, plus an extension and a plugin. It compiles their implementation
 * classes, starts the app, and checks the model mostly by calling GOTService through the service
 * endpoint. startWebApp must write every file and compile every class before webApp.start(). The
 * event listeners are added after start, so the shared events list only holds initialize events
 * fired by later reloads. All tests share one started app and one file tree, and some edit files
 * or a system property, so tests that run later see those edits.
 */
package dravedor.erp.gotmodel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ximpleware.VTDNav;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.NodeProperty;
import dravedor.erp.framework.vtd.VTDUtils;
import dravedor.erp.gotmodel.core.GOTXML2Json;
import dravedor.erp.gotmodel.event.InitializeFormEvent;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.form.DravedorFormProxy;
import dravedor.erp.gotmodel.form.DravedorFormProxyManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在含测试方案demo（及其插件、扩展）的环境中启动Web应用，经服务端点调用GOTService
 */
public class GOTServiceEndpointTest {

	/**
	 * Service name that call passes to TestWebApp.command; every endpoint request in this class
	 * goes to this one service.
	 */
	private static final String GOT = "dravedor.erp.gotmodel.services.GOTService";
	private static TestWebApp webApp;
	/**
	 * Project/Server/Layers under the app root; write resolves every model path against it and
	 * compile puts class output beneath it.
	 */
	private static File layers;
	/**
	 * Static and never cleared. It holds the InitializeGlobalEvent itself, and only the source of
	 * solution and form events, which is why the tests can look for "demo" and "demo.4001"
	 * directly.
	 */
	private static List<Object> events = new ArrayList<>();

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.<String, String>emptyMap());
		File root = webApp.getRoot();
		layers = new File(root, "Project/Server/Layers");
		// An ent-layer copy of basedata data type 3001. upperLayerWinsAndDataTypesInherit expects
		// its label to come from here, with created layer sys and modified layer ent.
		write("ent/model/got/datatypes/Name.xml", dataType("dravedor.df.basedata.3001", "Name", "String", prop("Label", "姓名") + prop("DisplayLength", "60"), ""));
		write("app/demo/Application.xml", "<solution><solutionClass>demo.DemoSolution</solutionClass></solution>");
		// Each field points through an Extends refentityid to a data type or enum written below.
		// getAllRelations is expected to report exactly one relation, from Owner to
		// SysUser.UserId.
		write("app/demo/model/got/tables/DemoTable.xml", "<Table id=\"demo.1001\" name=\"DemoTable\"><Properties>" + prop("Label", "演示表")
				+ "</Properties><TableFields>" + field("1", "Code", "demo.3002") + field("2", "Owner", "demo.3001") + field("3", "Status", "demo.2001")
				+ "</TableFields><TableIndexes/><TableFieldGroups/></Table>");
		write("app/demo/model/got/enums/DemoStatus.xml", "<Enum id=\"demo.2001\" name=\"DemoStatus\"><Properties>" + prop("Label", "状态") + prop("DisplayLength", "6")
				+ "</Properties><EnumItem id=\"1\" name=\"Open\"><Properties>" + prop("Label", "打开") + "</Properties></EnumItem></Enum>");
		// DemoOwner sets no label or length of its own, so the test expects both to be inherited
		// from basedata 3002 ("用户编号", 20).
		write("app/demo/model/got/datatypes/DemoOwner.xml", dataType("demo.3001", "DemoOwner", "String", ref("Extends", "dravedor.df.basedata.3002"), ""));
		// Overrides only DisplayLength, so DemoName reports 30 and takes its label "姓名" from the
		// ent-layer Name it extends.
		write("app/demo/model/got/datatypes/DemoName.xml", dataType("demo.3002", "DemoName", "String", ref("Extends", "dravedor.df.basedata.3001") + prop("DisplayLength", "30"), ""));
		// A Component type with one array item typed DemoName. The test expects it, after
		// DemoName, among the sub data types of Name.
		write("app/demo/model/got/datatypes/DemoAddress.xml", dataType("demo.3003", "DemoAddress", "Component", "",
				"<DataTypeArray><DataTypeArrayItem id=\"1\" name=\"Street\"><Properties>" + ref("DataType", "demo.3002") + "</Properties></DataTypeArrayItem></DataTypeArray>"));
		// The same form id is written in app and in ext. The ext copy adds Extended=true, so
		// getFormByName must return the ext text, and the form reports app as created layer and
		// ext as modified layer.
		write("app/demo/model/got/forms/DemoForm.xml", form(""));
		write("ext/demo/model/got/forms/DemoForm.xml", form(prop("Extended", "true")));
		write("app/demo/model/got/menuitems/DemoMenuItem.xml", "<MenuItem id=\"demo.6001\" name=\"DemoMenuItem\"><Properties>" + prop("Label", "演示")
				+ ref("Form", "demo.4001") + "</Properties></MenuItem>");
		// MenuSub "Daily" references the same menu item demo.6001 twice. "Demo" has an empty
		// label, so the item's own label "演示" is expected; "Demo2" carries its own label "演示二".
		write("app/demo/model/got/menus/DemoMenu.xml", "<Menu id=\"demo.7001\" name=\"DemoMenu\"><Properties>" + prop("Label", "演示")
				+ "</Properties><MenuSub id=\"1\" name=\"Daily\"><Properties>" + prop("Label", "日常") + "</Properties>"
				+ refMenuItem("2", "Demo", "") + refMenuItem("3", "Demo2", "演示二") + "</MenuSub></Menu>");
		write("app/demo/model/got/menus/AMenu.xml", "<Menu id=\"demo.7002\" name=\"AMenu\"><Properties>" + prop("Label", "A") + "</Properties></Menu>");
		// The ext-layer main menu fixes the order DemoMenu then AMenu. The plugin's PluginMenu is
		// expected after them as the third entry of getMainMenu("demo").
		write("ext/demo/model/resource/MainMenu.xml", "<main-menu><menu-configuration><property name=\"menuId\">demo.7001</property>"
				+ "<property name=\"menuId\">demo.7002</property></menu-configuration></main-menu>");
		write("ext/demo/ApplicationExtension.xml", "<solution-extension><solutionExtensionClass>demo.ext.DemoExtension</solutionExtensionClass></solution-extension>");
		write("plg/demo/demoplugin/ApplicationPlugin.xml", "<solution-plugin><id>demoplugin</id><name>demoplugin</name><solutionName>demo</solutionName>"
				+ "<solutionPluginClass>demo.plugin.DemoPlugin</solutionPluginClass></solution-plugin>");
		write("plg/demo/demoplugin/model/got/menus/PluginMenu.xml", "<Menu id=\"demoplugin.7003\" name=\"PluginMenu\"><Properties>" + prop("Label", "插件") + "</Properties></Menu>");
		// DemoSolution.initialize registers a runtime MenuSub "Runtime" in demo.7001.
		// mainMenuOfASolutionIsOrderedAndResolved expects it as the second of the three Daily
		// entries, labelled "RuntimeLabel".
		compile("app/demo", "demo.DemoSolution", "solution.Solution", "public void initialize() { new dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuSubDefinitionBuilder(\"demo.7001\", \"Runtime\")"
				+ ".setLabel(\"RuntimeLabel\").setLocation(\"1\", \"2\").register(); }", "solution", "true");
		// Condition "true": the plugin's onClientAfterLoading returns the command "plugin" on
		// every call.
		compile("plg/demo/demoplugin", "demo.plugin.DemoPlugin", "plugin.SolutionPlugin", "public void initialize() {}", "plugin", "true");
		// The extension adds "extension" only while the system property demo.ext.commands is true.
		// formByNameAndSolutionWhole sets that property between its two loadSolutionWhole calls.
		compile("ext/demo", "demo.ext.DemoExtension", "extension.SolutionExtension", "public void initialize() {}", "extension", "Boolean.getBoolean(\"demo.ext.commands\")");
		// Empty CSS and JS files under the client layers. getClientDevConfigure reports a CSS file
		// as a name mapped to true and a layer's JS as a boolean.
		FileUtils.write(new File(root, "Project/Client/DravedorERP/layers/app/demo/DemoForm.css"), "", StandardCharsets.UTF_8);
		FileUtils.write(new File(root, "Project/Client/DravedorERP/layers/app/demo/demo.js"), "", StandardCharsets.UTF_8);
		FileUtils.write(new File(root, "Project/Client/DravedorERP/layers/sys/SysUserForm.css"), "", StandardCharsets.UTF_8);
		webApp.start();
		// Registered after start, so initialize events from startup are not recorded, only those
		// from the reInit calls the tests make.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<InitializeGlobalEvent>() {
			public void onApplicationEvent(InitializeGlobalEvent event) {
				events.add(event);
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<InitializeSolutionEvent>() {
			public void onApplicationEvent(InitializeSolutionEvent event) {
				events.add(event.getSource());
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<InitializeFormEvent>() {
			public void onApplicationEvent(InitializeFormEvent event) {
				events.add(event.getSource());
			}
		});
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	/**
	 * Paths are relative to layers and parent directories are created as needed. An existing file
	 * is replaced, which is how the ext form and later enum files take effect on reload.
	 */
	private static void write(String path, String text) throws Exception {
		FileUtils.write(new File(layers, path), text, StandardCharsets.UTF_8);
	}

	/**
	 * Name and value are inserted as is, without XML escaping, so the fixtures built with it use
	 * only plain text values.
	 */
	private static String prop(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/**
	 * The reference lives in the refentityid attribute and the Value element is left empty.
	 */
	private static String ref(String name, String entityId) {
		return "<Property refentityid=\"" + entityId + "\"><Name>" + name + "</Name><Value/></Property>";
	}

	private static String field(String id, String name, String extendsId) {
		return "<TableField id=\"" + id + "\" name=\"" + name + "\"><Properties>" + ref("Extends", extendsId) + "</Properties></TableField>";
	}

	private static String dataType(String id, String name, String type, String properties, String inner) {
		return "<DataType id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\"><Properties>" + properties + "</Properties>" + inner + "</DataType>";
	}

	/**
	 * Every menu reference built here points at demo.6001 and is visible. An empty label argument
	 * yields an empty Label value rather than no Label property.
	 */
	private static String refMenuItem(String id, String name, String label) {
		return "<MenuRefMenuItem id=\"" + id + "\" name=\"" + name + "\"><Properties>" + ref("MenuItem", "demo.6001") + prop("Label", label)
				+ prop("Visible", "true") + "</Properties></MenuRefMenuItem>";
	}

	/**
	 * Two data sources: DemoTable, and Owner, whose JoinSource names DemoTable. The model is
	 * expected to resolve Owner as a FormDataSourceJoin back to DemoTable.
	 */
	private static String form(String properties) {
		String lists = "<FormDataSourceFields/><FormDataSourceFieldGroups/><FormDataSourceRelation/>";
		return "<Form id=\"demo.4001\" name=\"DemoForm\"><Properties>" + prop("Label", "演示画面") + properties + "</Properties><FormDataSources>"
				+ "<FormDataSource id=\"1\" name=\"DemoTable\"><Properties/>" + lists + "</FormDataSource>"
				+ "<FormDataSource id=\"2\" name=\"Owner\"><Properties>" + prop("JoinSource", "DemoTable") + "</Properties>" + lists + "</FormDataSource>"
				+ "</FormDataSources><FormDesign/></Form>";
	}

	//编译方案、插件或扩展的实现类到其binary/classes，onClientAfterLoading在condition成立时返回命令command
	private static void compile(String dir, String className, String baseClass, String initialize, String command, String condition) throws Exception {
		// For example "demo.ext.DemoExtension" gives the simple name "DemoExtension" and, in the
		// write below, the package "demo.ext".
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		File source = new File(webApp.getRoot(), "src/" + className.replace('.', '/') + ".java");
		// baseClass is appended to dravedor.erp.framework.core, so "solution.Solution" becomes
		// dravedor.erp.framework.core.solution.Solution. The condition is pasted into an if as
		// Java source, and false makes onClientAfterLoading return null.
		FileUtils.write(source, "package " + className.substring(0, className.lastIndexOf('.')) + "; import dravedor.erp.gotmodel.form.remote.CommandResult;"
				+ "public class " + simpleName + " extends dravedor.erp.framework.core." + baseClass + " { public void registerObjects() {} public void destroy() {} "
				+ initialize + " public CommandResult onClientAfterLoading() { if (!(" + condition + ")) return null;"
				+ " CommandResult result = new CommandResult(); result.getCommandTasks().add(\"" + command + "\"); return result; } }", StandardCharsets.UTF_8);
		// Creates binary/lib, model/got and model/resource as well, even when empty, so each
		// compiled unit gets the full layer directory set.
		File classes = new File(layers, dir + "/binary/classes");
		classes.mkdirs();
		new File(layers, dir + "/binary/lib").mkdirs();
		new File(layers, dir + "/model/got").mkdirs();
		new File(layers, dir + "/model/resource").mkdirs();
		// The only class path entry is the location holding Solution, so every type the generated
		// source names, such as CommandResult and MenuSubDefinitionBuilder, must be found there.
		String classPath = new File(Solution.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The system compiler returns 0 on success; any other code fails class setup before the
		// app starts.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", classes.getPath(), source.getPath()));
	}

	/**
	 * Returns the raw response, status and msg included, so tests can assert on failures as well.
	 */
	private static JSONObject call(String method, String argTypes, String argValues) throws Exception {
		return webApp.callService(TestWebApp.command(GOT, method, argTypes, argValues), null);
	}

	/**
	 * Fails with the whole response as the message unless status is 0, then returns only the
	 * result value.
	 */
	private static Object result(String method, String argTypes, String argValues) throws Exception {
		JSONObject response = call(method, argTypes, argValues);
		assertEquals(response.toJSONString(), 0, response.getIntValue("status"));
		return response.get("result");
	}

	/**
	 * Reads the model in process from the container, bypassing the endpoint.
	 */
	private static GOTManager manager() {
		return ObjectContainer.getInstance(GOTManager.class);
	}

	/**
	 * getGOT answers a Base64 string of UTF-8 JSON, so the result is decoded before it is parsed.
	 */
	@Test
	public void getGOTAnswersTheWholeModel() throws Exception {
		JSONObject got = JSON.parseObject(new String(Base64.getDecoder().decode((String) result("getGOT", "[]", "[]")), StandardCharsets.UTF_8));
		JSONObject dictionary = got.getJSONObject("DataDictionary");
		assertEquals("demo.1001", dictionary.getJSONObject("Tables").getJSONObject("DemoTable").getString("id"));
		assertEquals(3, dictionary.getJSONObject("Tables").getJSONObject("DemoTable").getJSONArray("TableFields").size());
		// SysUser is not written by this class; it comes from the basedata layer already in the
		// app.
		assertEquals("dravedor.df.basedata.1001", dictionary.getJSONObject("Tables").getJSONObject("SysUser").getString("id"));
		// In getGOT output a property's value sits under "V".
		assertEquals("打开", dictionary.getJSONObject("Enums").getJSONObject("DemoStatus").getJSONArray("EnumItems").getJSONObject(0)
				.getJSONObject("Properties").getJSONObject("Label").getString("V"));
		assertEquals("DataTypeArrayItem", dictionary.getJSONObject("DataTypes").getJSONObject("DemoAddress").getJSONArray("DataTypeArrayItems").getJSONObject(0).getString("qname"));
		assertEquals("演示", got.getJSONObject("MenuItems").getJSONObject("DemoMenuItem").getJSONObject("Properties").getJSONObject("Label").getString("V"));
		//同一MenuSub下的多个节点按名称各自保留
		JSONObject daily = got.getJSONObject("Menus").getJSONObject("DemoMenu").getJSONObject("Daily");
		assertEquals("3", daily.getJSONObject("Demo2").getString("id"));
		assertEquals("2", daily.getJSONObject("Demo").getString("id"));
		// The whole main menu has 4 items: the 3 menus of demo plus 1 (SysMenu) of basedata,
		// matching the two getMainMenu calls in mainMenuOfASolutionIsOrderedAndResolved.
		assertEquals(4, got.getJSONObject("MainMenu").getJSONArray("items").size());

		JSONArray relations = (JSONArray) result("getAllRelations", "[]", "[]");
		assertEquals(1, relations.size());
		assertEquals(JSON.parseObject("{\"childField\":\"Owner\",\"childTable\":\"demo.1001\",\"parentField\":\"UserId\",\"parentTable\":\"dravedor.df.basedata.1001\"}"),
				relations.getJSONObject(0));
		// Only demo is reported as an init solution; the plugin and extension do not appear as
		// separate entries.
		assertEquals("[\"demo\"]", JSON.toJSONString(result("getInitSolutions", "[]", "[]")));
	}

	@Test
	public void mainMenuOfASolutionIsOrderedAndResolved() throws Exception {
		// getMainMenu answers a JSON string that is parsed again.
		JSONArray menus = JSON.parseObject((String) result("getMainMenu", "[\"String\"]", "[\"demo\"]")).getJSONArray("items");
		assertEquals(3, menus.size());
		assertEquals("DemoMenu", menus.getJSONObject(0).getString("name"));
		assertEquals("AMenu", menus.getJSONObject(1).getString("name"));
		assertEquals("PluginMenu", menus.getJSONObject(2).getString("name"));
		// The first child of DemoMenu is MenuSub Daily. Its 3 entries are the two references plus
		// the runtime MenuSub inserted between them.
		JSONArray daily = menus.getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONArray("items");
		assertEquals(3, daily.size());
		JSONObject item = daily.getJSONObject(0);
		assertEquals("MenuItem", item.getString("qname"));
		assertEquals("demo.6001", item.getString("id"));
		// id is the referenced menu item's id, while idInMenu is the id of the MenuRefMenuItem
		// node ("2").
		assertEquals("2", item.getString("idInMenu"));
		assertEquals("演示", item.getJSONObject("Properties").getJSONObject("Label").getString("V"));
		//应用初始化时注册的运行时菜单节点
		assertEquals("MenuSub", daily.getJSONObject(1).getString("qname"));
		assertEquals("RuntimeLabel", daily.getJSONObject(1).getJSONObject("Properties").getJSONObject("Label").getString("V"));
		assertEquals("演示二", daily.getJSONObject(2).getJSONObject("Properties").getJSONObject("Label").getString("V"));

		JSONArray objectsMenus = JSON.parseObject((String) result("getMainMenu", "[\"String\"]", "[\"dravedor.df.basedata\"]")).getJSONArray("items");
		assertEquals(1, objectsMenus.size());
		assertEquals("SysMenu", objectsMenus.getJSONObject(0).getString("name"));
	}

	@Test
	public void formByNameAndSolutionWhole() throws Exception {
		assertTrue(((String) result("getFormByName", "[\"String\"]", "[\"DemoForm\"]")).contains("<Name>Extended</Name>"));
		// A JSON null argument gives status 1 with the service's empty-name message, prefixed by
		// "Invoke failed: ".
		JSONObject response = call("getFormByName", "[\"String\"]", "[null]");
		assertEquals(1, response.getIntValue("status"));
		assertEquals("Invoke failed: 画面的名称为空", response.getString("msg"));

		JSONObject whole = (JSONObject) result("loadSolutionWhole", "[\"String\"]", "[\"demo\"]");
		assertEquals(3, JSON.parseObject(whole.getString("MainMenu")).getJSONArray("items").size());
		// Without the system property only the plugin and solution commands are present.
		assertEquals("[\"plugin\",\"solution\"]", whole.getJSONObject("AfterLoadingCommand").getJSONArray("commandTasks").toJSONString());
		// Stays set for the rest of the JVM, and the compiled extension reads it on every call, so
		// later loadSolutionWhole calls also get "extension".
		System.setProperty("demo.ext.commands", "true");
		whole = (JSONObject) result("loadSolutionWhole", "[\"String\"]", "[\"demo\"]");
		assertEquals("[\"extension\",\"solution\"]", whole.getJSONObject("AfterLoadingCommand").getJSONArray("commandTasks").toJSONString());
	}

	@Test
	public void formDataSourceGroupsAndRelationsKeepTheirItemsAndTheSourceItsProperties() throws Exception {
		String section = "<Properties>" + prop("Label", "区段") + "</Properties>";
		// Calls the converter directly, not through the endpoint. A Properties section sits before
		// the group and relation items, and the test expects index 0 of each list to be a real
		// item, not that section.
		JSONObject source = GOTXML2Json.FormXml2Json(DocumentHelper.parseText("<Form><Properties/><FormDataSources><FormDataSource><Properties>" + prop("Label", "源")
				+ "</Properties><FormDataSourceFields/><FormDataSourceFieldGroups>" + section + "<FormDataSourceFieldGroup name=\"G\"><FormDataSourceField name=\"F\"/>"
				+ "</FormDataSourceFieldGroup></FormDataSourceFieldGroups><FormDataSourceRelation>" + section + "<FormDataSourceRelationItem name=\"R\"/>"
				+ "</FormDataSourceRelation></FormDataSource></FormDataSources><FormDesign/></Form>").getRootElement(), null)
				.getJSONObject("FormDataSources").getJSONArray("DataSources").getJSONObject(0);
		// Here a property value sits under "Value", not the "V" seen in getGOT output.
		assertEquals("源", source.getJSONObject("Properties").getJSONObject("Label").getString("Value"));
		JSONObject group = source.getJSONArray("FormDataSourceFieldGroups").getJSONObject(0);
		assertEquals("FormDataSourceFieldGroup", group.getString("qname"));
		assertEquals("F", group.getJSONArray("Items").getJSONObject(0).getString("name"));
		assertEquals("FormDataSourceRelationItem", source.getJSONArray("FormDataSourceRelation").getJSONObject(0).getString("qname"));
	}

	@Test
	public void clientDevConfigureListsCssAndJsPerLayer() throws Exception {
		// Six layer entries. Index 0 is sys, 3 holds app demo with DemoForm.css and demo.js, 4 the
		// demoplugin plugin and 5 the ext demo; the test does not check indexes 1 and 2.
		JSONArray configure = JSON.parseArray((String) result("getClientDevConfigure", "[]", "[]"));
		assertEquals(6, configure.size());
		assertEquals(JSON.parseObject("{\"css\":{\"SysUserForm\":true},\"js\":false,\"name\":\"sys\"}"), configure.getJSONObject(0));
		assertEquals(JSON.parseObject("{\"css\":{\"DemoForm\":true},\"js\":true}"), configure.getJSONObject(3).getJSONObject("demo"));
		assertEquals(JSON.parseObject("{\"css\":{},\"js\":false}"), configure.getJSONObject(4).getJSONObject("demo").getJSONObject("demoplugin"));
		assertEquals(JSON.parseObject("{\"css\":{},\"js\":false}"), configure.getJSONObject(5).getJSONObject("demo"));
	}

	@Test
	public void propertyEditedThroughEntityNodeIsReadAgainByTheModel() throws Exception {
		// The ext file is overwritten in place, so any test that reads the DemoForm label
		// afterwards sees the edited value.
		File file = new File(layers, "ext/demo/model/got/forms/DemoForm.xml");
		EntityNode entity = EntityNode.parse(file);
		VTDNav nav = entity.acquireEntityNav();
		assertTrue(VTDUtils.toXPathElement(nav, "Properties/Property[Name='Label']"));
		// NodeProperty keeps only the node index. The nav is released before setValue and
		// applyModifier change the entity.
		NodeProperty label = new NodeProperty(entity, nav.getCurrentIndex());
		entity.releaseEntityNav();
		// "&" and "<" check escaping: getValue must return the raw text, and after asXML is
		// written and reloaded the model must report the same label.
		label.setValue("A&B<画面>");
		entity.applyModifier();
		assertEquals("A&B<画面>", label.getValue());
		FileUtils.write(file, entity.asXML(), StandardCharsets.UTF_8);

		// reInitForm answers true and fires an InitializeFormEvent whose source, the form id,
		// lands in events.
		assertEquals(true, result("reInitForm", "[\"String\"]", "[\"demo.4001\"]"));
		GOT_Form form = manager().getForm("demo.4001");
		assertEquals("A&B<画面>", form.getLabel());
		assertTrue(events.contains("demo.4001"));
		assertEquals("app", form.getCreatedLayer());
		assertEquals("ext", form.getModifiedLayer());
		assertEquals("DemoTable", ((GOT_Form.FormDataSourceJoin) form.getFormDataSource("Owner")).getJoinSource().getName());

		//画面代理按画面筛选
		DravedorFormProxyManager proxyManager = ObjectContainer.getInstance(DravedorFormProxyManager.class);
		// Registered under solution demo and matching by form name, so DemoForm gets this proxy
		// and basedata form 4001 gets none.
		DravedorFormProxy proxy = f -> f.getName().equals("DemoForm");
		proxyManager.addProxy("demo", proxy);
		assertEquals(Collections.singletonList(proxy), proxyManager.getProxys(form));
		assertTrue(proxyManager.getProxys(manager().getForm("dravedor.df.basedata.4001")).isEmpty());
	}

	@Test
	public void upperLayerWinsAndDataTypesInherit() throws Exception {
		GOT_DataType name = manager().getDataType("dravedor.df.basedata.3001");
		assertEquals("姓名", name.getLabel());
		assertEquals("sys", name.getCreatedLayer());
		assertEquals("ent", name.getModifiedLayer());
		GOT_DataType demoName = manager().getDataType("demo.3002");
		assertEquals("姓名", demoName.getLabel());
		assertEquals(30, demoName.getDisplayLength());
		// Looked up by the solution-qualified name "demo.DemoOwner" rather than by id.
		GOT_DataType owner = manager().getEntityByName(GOT_DataType.class, "demo.DemoOwner");
		assertEquals("用户编号", owner.getLabel());
		assertEquals(20, owner.getDisplayLength());
		List<String> subTypes = new ArrayList<>();
		for (GOT_DataType subType : name.getSubDataTypes()) {
			subTypes.add(subType.getName());
		}
		assertEquals("[DemoName, DemoAddress]", subTypes.toString());
		// DemoTable.Code extends DemoName, so Code is the first table field that references this
		// data type.
		assertEquals("Code", demoName.getRefTableFields().get(0).getName());
	}

	@Test
	public void missingEntitiesAndReloads() throws Exception {
		assertNull(manager().getTable("demo.1999"));
		// demo.4001 exists as a form, but getTable still answers null for it.
		assertNull(manager().getTable("demo.4001"));
		JSONObject response = call("reInitForm", "[\"String\"]", "[\"demo.4999\"]");
		assertEquals(1, response.getIntValue("status"));
		assertEquals("Invoke failed: Form【id=demo.4999】不存在", response.getString("msg"));
		assertEquals(1, call("getFormByName", "[\"String\"]", "[\"NoSuchForm\"]").getIntValue("status"));

		//重新加载方案只替换方案的实体，重新加载全部时其他层的实体也被替换
		write("app/demo/model/got/enums/DemoKind.xml", "<Enum id=\"demo.2002\" name=\"DemoKind\"><Properties/></Enum>");
		write("ent/model/got/enums/EntKind.xml", "<Enum id=\"ent.2003\" name=\"EntKind\"><Properties/></Enum>");
		// Reloading solution demo fires an InitializeSolutionEvent with source "demo" and picks up
		// DemoKind, but not the ent-layer EntKind.
		result("reInitSolution", "[\"String\"]", "[\"demo\"]");
		assertTrue(events.contains("demo"));
		assertEquals("app", manager().getEntity("demo.2002").getCreatedLayer());
		assertNull(manager().getEntity("ent.2003"));
		// The full reload picks up EntKind and ends with an InitializeGlobalEvent as the last
		// recorded event.
		result("reInitGOT", "[\"boolean\"]", "[false]");
		GOT_Entity entKind = manager().getEntity("ent.2003");
		assertEquals("ent", entKind.getCreatedLayer());
		assertTrue(events.get(events.size() - 1) instanceof InitializeGlobalEvent);
		assertFalse(manager().getEntitys(GOT_DataType.class).isEmpty());
	}
}
