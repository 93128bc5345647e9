/*
 * Writes a demo.calc solution whose app-layer Calc adds two ints, and an ext-layer Calc that
 * extends it and multiplies the sum by 10. Each layer also gets the same GOT class entity. It then
 * starts the app and checks four things against the layer class loaders: class loading, layer
 * class lookup, generic invoke and package scanning inside a request. Generic invoke of add(2, 3)
 * reaches the ext class and gives (2 + 3) × 10 = 50. Rec checks how record getter and setter names
 * are found for the field demo.calc.Amount.
 */
package dravedor.erp.framework.util;

import static dravedor.erp.framework.core.LayerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.IntBinaryOperator;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * ClassUtils、LayerClassLocator、GenericInvoke和ReflectUtils工作在启动时构造的层类加载器上，
 * 方案的类在app层，方案扩展在ext层以同名类覆盖它
 */
public class ClassUtilitiesTest {

	/**
	 * The tests expect demo.calc.Amount to map to these two method names.
	 */
	public static class Rec extends DravedorRecord<Rec> {
		public String getDemo_calc$Amount() {
			return "1";
		}

		public void setDemo_calc$Amount(String amount) {
		}
	}

	/** 测试用服务：在请求中扫描方案的包 */
	public interface ScanService {
		String scan();
	}

	/**
	 * The same entity is written to both layers, so the ext layer modifies it.
	 */
	private static final String CLASS_ENTITY = "<Class id=\"demo.calc.9001\" name=\"Calc\"><Properties>"
			+ "<Property><Name>Label</Name><Value>Calc</Value></Property></Properties></Class>";

	@Test
	public void classUtilitiesWorkOverTheLayerClassLoaders() throws Exception {
		// Not started until the layer files below have been written.
		TestWebApp webApp = new TestWebApp(Collections.<String, String>emptyMap());
		File layers = new File(webApp.getRoot(), "Project/Server/Layers");
		File app = appDir(new File(layers, "app/demo.calc"), "Application.xml", solutionXml("demo.calc.layers.app.CalcSolution"));
		compile(new File(app, "binary/classes"), null,
				lifecycleSource("demo.calc.layers.app.CalcSolution", "dravedor.erp.framework.core.solution.Solution", "calc"),
				"package demo.calc.layers.app.classes;\npublic class Calc implements java.util.function.IntBinaryOperator {\n"
						+ " public static Calc newInstance(){return new Calc();}\n public int add(int a, int b){return a + b;}\n"
						+ " public int applyAsInt(int a, int b){return add(a, b);}\n}\n");
		FileUtils.writeStringToFile(new File(app, "model/got/classes/Calc.xml"), CLASS_ENTITY, StandardCharsets.UTF_8);
		File ext = appDir(new File(layers, "ext/demo.calc"), "ApplicationExtension.xml", extensionXml("demo.calc.layers.ext.CalcExtension"));
		// The app classes are on the compile classpath because the ext Calc extends the app Calc.
		compile(new File(ext, "binary/classes"), new File(app, "binary/classes").getPath(),
				lifecycleSource("demo.calc.layers.ext.CalcExtension", "dravedor.erp.framework.core.extension.SolutionExtension", "calcext"),
				"package demo.calc.layers.ext.classes;\npublic class Calc extends demo.calc.layers.app.classes.Calc {\n"
						+ " public static Calc newInstance(){return new Calc();}\n public int add(int a, int b){return super.add(a, b) * 10;}\n}\n");
		FileUtils.writeStringToFile(new File(ext, "model/got/classes/Calc.xml"), CLASS_ENTITY, StandardCharsets.UTF_8);
		webApp.start();
		try {
			// 当前层（ext）的类加载器经下层找到app层方案的类
			Class<?> appCalc = ClassUtils.loadClass("demo.calc.layers.app.classes.Calc");
			// A class name from the app layer loads through that solution's class loader.
			assertSame(ClassUtils.getSolutionClassLoader("demo.calc"), appCalc.getClassLoader());
			// 生效的是最上层的同名类
			LayerClassLocator locator = ObjectContainer.getInstance(LayerClassLocator.class);
			// Asked for the app class name, the locator returns the ext-layer class that overrides
			// it.
			Class<?> extCalc = locator.getLayerClass("demo.calc.layers.app.classes.Calc");
			assertSame(ClassUtils.getSolutionExtensionClassLoader("demo.calc"), extCalc.getClassLoader());
			assertSame(extCalc, locator.getLayerClass(LayerClassType.Class, "demo.calc.Calc"));
			assertSame(appCalc, extCalc.getSuperclass());
			try {
				// There is a Class entity named demo.calc.Calc but no Table, so this lookup
				// throws.
				locator.getLayerClass(LayerClassType.Table, "demo.calc.Calc");
				fail();
			} catch (ClassNotFoundException e) {
				// 没有该表类
			}
			try {
				ClassUtils.getSolutionClassLoader("demo.none");
				fail();
			} catch (ERPException e) {
				assertEquals("无效的方案名称：demo.none", e.getMessage());
			}

			// 泛化调用按GOT实体的修改层（ext）调用类的方法，参数类型int为基本类型
			assertEquals(50, GenericInvoke.getClassesInvoker("demo.calc", "Calc").obtainMethodInvoker("add")
					.appendParameter("int", 2).appendParameter("int", 3).invoke());

			// 请求中的包扫描经线程的层类加载器找到各层应用中的类
			ObjectContainer.registerInstance(ScanService.class, (ScanService) () -> ClassUtils.loadInterfaceSubClass("demo.calc",
					IntBinaryOperator.class).size() + "," + ClassUtils.loadBasePackageClass("demo.calc.layers.app.classes").size());
			// The 2 matches the app and ext Calc classes, with the ext one implementing the
			// interface through its superclass. The 1 is the app Calc alone, since the lifecycle
			// class sits in the parent package.
			assertEquals("2,1", webApp.callService(TestWebApp.command(ScanService.class.getName(), "scan", "[]", "[]"), null).getString("result"));

			assertEquals("getDemo_calc$Amount", ReflectUtils.getRecordGetterMethod(new Rec(), "demo.calc.Amount").getName());
			assertEquals("setDemo_calc$Amount", ReflectUtils.getRecordSetterMethod(new Rec(), "demo.calc.Amount").getName());
		} finally {
			// Stopped in a finally block, because this test starts its own app.
			webApp.stop();
		}
	}
}
