/*
 * Starts the application with a source solution, a packaged solution, a plugin of the source
 * solution and a packaged extension, all in the default layer directory. The lifecycle log then
 * checks the order of registration, initialization and destruction. While the application runs, a
 * changed extension package is copied over the old one to check reloading. Package frontends
 * deployed to the client project are checked at start, after the reload and after stop.
 */
package dravedor.erp.framework.core;

import static dravedor.erp.framework.core.LayerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 源码方案、方案包、插件及扩展包在启动时被找到、加载类、注册托管对象并初始化，停止时销毁；
 * 运行中复制新的扩展包时重新加载该扩展
 */
public class SolutionLifecycleTest {

	private static File extensionPackage(String tag) throws Exception {
		// Every package built here is an extension of demo.pkg with the same class name. Only the
		// tag differs, which marks the log entries and names the frontend file.
		File dir = appDir(Files.createTempDirectory("ext").toFile(), "ApplicationExtension.xml", extensionXml("demo.pkg.layers.ext.PkgExtension"));
		compile(new File(dir, "binary/classes"), null,
				lifecycleSource("demo.pkg.layers.ext.PkgExtension", "dravedor.erp.framework.core.extension.SolutionExtension", tag));
		FileUtils.writeStringToFile(new File(dir, "frontend/" + tag + ".js"), tag, StandardCharsets.UTF_8);
		// The file name <solution>.app.ext ties the extension package to solution demo.pkg.
		return pack(dir, "demo.pkg.ext.jar", new File(Files.createTempDirectory("pkg").toFile(), "demo.pkg.app.ext"));
	}

	@Test
	public void solutionsPluginsAndExtensionsLoadRunAndReload() throws Exception {
		System.clearProperty("layers.log");
		TestWebApp webApp = new TestWebApp(Collections.<String, String>emptyMap());
		File layers = new File(webApp.getRoot(), "Project/Server/Layers");
		// Frontend directories of packaged solutions and extensions are deployed here, per layer
		// and solution.
		File client = new File(webApp.getRoot(), "Project/Client/DravedorERP/layers");

		File src = appDir(new File(layers, "app/demo.src"), "Application.xml", solutionXml("demo.src.layers.app.SrcSolution"));
		compile(new File(src, "binary/classes"), null,
				lifecycleSource("demo.src.layers.app.SrcSolution", "dravedor.erp.framework.core.solution.Solution", "src"));
		File pkg = appDir(Files.createTempDirectory("app").toFile(), "Application.xml", solutionXml("demo.pkg.layers.app.PkgSolution"));
		compile(new File(pkg, "binary/classes"), null,
				lifecycleSource("demo.pkg.layers.app.PkgSolution", "dravedor.erp.framework.core.solution.Solution", "pkg"));
		FileUtils.writeStringToFile(new File(pkg, "frontend/demo.pkg.js"), "pkg", StandardCharsets.UTF_8);
		// The package file name demo.pkg.app gives the solution its name, demo.pkg.
		pack(pkg, "demo.pkg.jar", new File(layers, "app/demo.pkg.app"));
		// 同名的源码方案让位于方案包
		appDir(new File(layers, "app/demo.pkg"), "Application.xml", solutionXml("demo.pkg.NoSuchClass"));
		File plugin = appDir(new File(layers, "plg/demo.src/demo.plugin"), "ApplicationPlugin.xml",
				pluginXml("demo.plugin", "demo.plugin", "demo.src", "demo.plugin.layers.plg.DemoPlugin"));
		compile(new File(plugin, "binary/classes"), null,
				lifecycleSource("demo.plugin.layers.plg.DemoPlugin", "dravedor.erp.framework.core.plugin.SolutionPlugin", "plugin"));
		FileUtils.copyFile(extensionPackage("ext"), new File(layers, "ext/demo.pkg.app.ext"));

		webApp.start();
		try {
			// All solutions and the extension register before any of them initializes, with pkg
			// before src. The plugin registers only after its solution has initialized, and the
			// extension initializes last.
			assertEquals("pkg.registerObjects;src.registerObjects;ext.registerObjects;"
					+ "pkg.initialize;src.initialize;plugin.registerObjects;plugin.initialize;ext.initialize:demo.pkg;", log());
			assertEquals(SolutionDeploymentMode.Package,
					ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo.pkg").getDeploymentMode());
			assertEquals(SolutionDeploymentMode.Source,
					ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo.src").getDeploymentMode());
			assertEquals(SolutionExtensionDeploymentMode.Package, ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension("demo.pkg").getDeploymentMode());
			// 类由应用类加载器加载，其上级为所在层的层类加载器；plg层的上级为app层
			ClassLoaderManager classLoaders = ObjectContainer.getInstance(ClassLoaderManager.class);
			ClassLoader srcLoader = ObjectContainer.getInstance(SolutionManager.class).getSolution("demo.src").getClass().getClassLoader();
			assertTrue(srcLoader instanceof LayerAppClassLoader);
			assertSame(classLoaders.getLayerClassLoader("app"), srcLoader.getParent());
			ClassLoader pluginLoader = ObjectContainer.getInstance(SolutionPluginManager.class).getSolutionPlugin("demo.plugin").getClass()
					.getClassLoader();
			assertSame(classLoaders.getLayerClassLoader("plg"), pluginLoader.getParent());
			// A plugin loader's parent is the plg layer loader, whose own parent is the app layer
			// loader.
			assertSame(classLoaders.getLayerClassLoader("app"), pluginLoader.getParent().getParent());
			// 包部署的前端目录被部署到客户端项目
			assertTrue(new File(client, "app/demo.pkg/demo.pkg.js").isFile());
			assertTrue(new File(client, "ext/demo.pkg/ext.js").isFile());

			// 运行中复制修改后的扩展包：原扩展被销毁，新扩展被加载、注册并初始化
			File target = new File(layers, "ext/demo.pkg.app.ext");
			FileUtils.copyFile(extensionPackage("ext2"), target);
			// The modification time is moved 5 seconds ahead so it clearly differs from the
			// earlier copy's time.
			target.setLastModified(System.currentTimeMillis() + 5000);
			// Polls every 100 ms for at most 150 rounds, about 15 seconds, until the new extension
			// has initialized.
			for (int i = 0; i < 150 && !log().endsWith("ext2.initialize:demo.pkg;"); i++) {
				Thread.sleep(100);
			}
			// The old extension is destroyed before the new one registers and initializes; neither
			// solution nor plugin is touched.
			assertTrue(log(), log().endsWith("plugin.initialize;ext.initialize:demo.pkg;ext.destroy;ext2.registerObjects;ext2.initialize:demo.pkg;"));
			assertTrue(new File(client, "ext/demo.pkg/ext2.js").isFile());
			// The old frontend file is removed when the new package is deployed.
			assertFalse(new File(client, "ext/demo.pkg/ext.js").exists());
		} finally {
			webApp.stop();
		}
		// At stop, the extension is destroyed before the plugin.
		assertTrue(log(), log().contains("ext2.initialize:demo.pkg;ext2.destroy;plugin.destroy;"));
		assertTrue(log().contains("src.destroy;") && log().contains("pkg.destroy;"));
		// Stopping removes the deployed frontend directories from the client project.
		assertFalse(new File(client, "app/demo.pkg").exists());
		assertFalse(new File(client, "ext/demo.pkg").exists());
	}
}
