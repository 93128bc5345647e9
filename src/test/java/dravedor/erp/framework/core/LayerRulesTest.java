/*
 * Tests layer, solution, plugin and repository rules by calling the resolvers directly or
 * FrameworkManager.registerObjects, without a full start. layers builds a minimal six-layer tree,
 * and the tests then remove parts to trigger each error. TempRepository is chosen by class name in
 * the configuration and returns a static root, so the test must assign root before anything asks
 * for the layers root.
 */
package dravedor.erp.framework.core;

import static dravedor.erp.framework.core.LayerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 层、方案、插件及层仓库的规则：层的顺序与校验，源码与包部署，重复的插件，缺少描述文件，层仓库类名
 */
public class LayerRulesTest {

	/** 配置为层仓库类名的测试仓库 */
	public static class TempRepository implements LayerRespository {
		/**
		 * The field is static because the framework creates the repository from its class name, so
		 * the test can only pass the root through static state.
		 */
		static File root;

		@Override
		public File getLayersRoot() {
			return root;
		}
	}

	/**
	 * Each of the six layers gets only model/got and model/resource, with no frontend directory.
	 */
	private static File layers() throws Exception {
		File root = Files.createTempDirectory("layers").toFile();
		for (String layer : new String[] { "sys", "dvd", "ent", "app", "plg", "ext" }) {
			new File(root, layer + "/model/got").mkdirs();
			new File(root, layer + "/model/resource").mkdirs();
		}
		return root;
	}

	@Test
	public void layersAreOrderedTopFirstAndEachIsValidated() throws Exception {
		// The definer and validator are registered by hand because no application is started here,
		// and the resolver uses them.
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefinerV2Impl());
		ObjectContainer.registerInstance(LayerValidator.class, new LayerValidatorImpl());
		File root = layers();
		new File(root, "ent/frontend").mkdirs();
		List<LayerDefination> resolved = new LayerResolverImpl().resolveLayers(root.getPath());
		StringBuilder names = new StringBuilder();
		for (LayerDefination layer : resolved) {
			names.append(layer.getLayerName()).append('<').append(layer.getLowerLayer()).append(' ');
		}
		// Layers come top first, each printed as name<lowerLayer; below sys stands the sentinel
		// name Dravedor_ERP_No_More_Layer.
		assertEquals("ext<plg plg<app app<ent ent<dvd dvd<sys sys<Dravedor_ERP_No_More_Layer ", names.toString());
		// Index 1 is plg, whose upper layer is ext.
		assertEquals("ext", resolved.get(1).getUpperLayer());
		// ent, the only layer given a frontend directory, resolves as Package, while app at index
		// 2 resolves as Source.
		assertEquals(LayerDeploymentMode.Package, resolved.get(3).getDeploymentMode());
		assertEquals(LayerDeploymentMode.Source, resolved.get(2).getDeploymentMode());

		FileUtils.deleteDirectory(new File(root, "dvd/model/resource"));
		try {
			new LayerResolverImpl().resolveLayers(root.getPath());
			fail();
		} catch (ERPException e) {
			// Validation reports the broken layer's name at the start of the message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("dvd层目录结构错误"));
		}
		// With plg gone the message names plg, even though dvd is still missing its resource
		// directory.
		FileUtils.deleteDirectory(new File(root, "plg"));
		try {
			new LayerResolverImpl().resolveLayers(root.getPath());
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("plg层目录结构错误"));
		}
	}

	@Test
	public void repositoryClassMustExistAndImplementLayerRespository() throws Exception {
		String fileSystem = "<property name=\"dravedor.framework.layer.respository.class\">FileSystem</property>";
		// The first name cannot be loaded; the second loads but does not implement
		// LayerRespository. Both must throw IllegalArgumentException naming the class.
		for (String className : new String[] { "no.such.Repository", "java.lang.String" }) {
			new TestWebApp(Collections.singletonMap(fileSystem, fileSystem.replace("FileSystem", className)));
			try {
				FrameworkManager.registerObjects();
				fail(className);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(className));
			}
		}
		new TestWebApp(Collections.singletonMap(fileSystem, fileSystem.replace("FileSystem", TempRepository.class.getName())));
		// root is assigned after the configuration is written but before registerObjects, which is
		// the call that needs it.
		TempRepository.root = layers();
		FrameworkManager.registerObjects();
		assertEquals(TempRepository.root, ObjectContainer.getInstance(LayerLocator.class).getLayersRoot());
		// The current layer is the topmost one, ext.
		assertEquals("ext", ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
	}

	@Test
	public void extensionOfAMissingSolutionIsDestroyedAtStop() throws Exception {
		System.clearProperty("layers.log");
		String fileSystem = "<property name=\"dravedor.framework.layer.respository.class\">FileSystem</property>";
		new TestWebApp(Collections.singletonMap(fileSystem, fileSystem.replace("FileSystem", TempRepository.class.getName())));
		TempRepository.root = layers();
		// demo.none has no solution in the app layer, so this extension extends nothing that
		// exists.
		File ext = appDir(new File(TempRepository.root, "ext/demo.none"), "ApplicationExtension.xml", extensionXml("demo.none.layers.ext.NoneExtension"));
		compile(new File(ext, "binary/classes"), null,
				lifecycleSource("demo.none.layers.ext.NoneExtension", "dravedor.erp.framework.core.extension.SolutionExtension", "none"));
		// Instead of a start, the objects are registered and the binaries loaded so the extension
		// class is reachable. The extension is then registered for demo.none by hand, and its
		// initialize is never called.
		FrameworkManager.registerObjects();
		ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinaries();
		ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects("demo.none");
		FrameworkManager.destroy();
		// destroy still reaches the extension that was only registered.
		assertEquals("none.registerObjects;none.destroy;", log());
	}

	@Test
	public void packageBeatsSourceAndDuplicatePluginsOfOneModeAreRefused() throws Exception {
		File plg = Files.createTempDirectory("plg").toFile();
		// The source plugin p.src and the packaged plugin p.pkg share the id p under solution s.
		appDir(new File(plg, "s/p.src"), "ApplicationPlugin.xml", pluginXml("p", "p.src", "s", "P"));
		File packaged = appDir(Files.createTempDirectory("p").toFile(), "ApplicationPlugin.xml", pluginXml("p", "p.pkg", "s", "P"));
		zip(packaged, new File(plg, "s/p.pkg.plugin"));
		// 缺少描述文件的目录不是插件
		appDir(new File(plg, "s/p.nodesc"), null, null);
		List<SolutionPluginDefinition> plugins = new SolutionPluginResolverImpl().resolveSolutionPlugins(plg.getPath());
		// For the same id, the package wins over the source, and the directory without a
		// descriptor is not counted.
		assertEquals(1, plugins.size());
		assertEquals("p.pkg", plugins.get(0).getName());
		assertEquals(SolutionPluginDeploymentMode.Package, plugins.get(0).getDeploymentMode());
		assertEquals("P", plugins.get(0).getSolutionPluginClass());

		// Each case leaves two plugins with id p in one mode: either two packages with the source
		// removed, or two sources with the package removed. Both must fail with a message
		// containing "两个".
		for (String second : new String[] { "s/p.src2", "s/p.pkg2.plugin" }) {
			File root = Files.createTempDirectory("plg").toFile();
			FileUtils.copyDirectory(plg, root);
			if (second.endsWith(".plugin")) {
				FileUtils.copyFile(new File(plg, "s/p.pkg.plugin"), new File(root, second));
				FileUtils.deleteDirectory(new File(root, "s/p.src"));
			} else {
				FileUtils.copyDirectory(new File(plg, "s/p.src"), new File(root, second));
				new File(root, "s/p.pkg.plugin").delete();
			}
			try {
				new SolutionPluginResolverImpl().resolveSolutionPlugins(root.getPath());
				fail(second);
			} catch (ERPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("两个"));
			}
		}
	}

	@Test
	public void solutionsAndExtensionsWithoutDescriptorAreSkipped() throws Exception {
		File app = Files.createTempDirectory("app").toFile();
		appDir(new File(app, "s.ok"), "Application.xml", solutionXml("S"));
		appDir(new File(app, "s.nodesc"), null, null);
		// A solution package without a descriptor is skipped as well, leaving only s.ok.
		zip(appDir(Files.createTempDirectory("d").toFile(), null, null), new File(app, "s.pkg.app"));
		List<SolutionDefinition> solutions = new SolutionResolverImpl().resolveSolutions(app.getPath());
		assertEquals(1, solutions.size());
		assertEquals("s.ok", solutions.get(0).getSolutionName());
		assertEquals("S", solutions.get(0).getSolutionClass());

		File ext = Files.createTempDirectory("ext").toFile();
		// An extension package without a descriptor yields no extension.
		zip(appDir(Files.createTempDirectory("d").toFile(), null, null), new File(ext, "s.ok.app.ext"));
		assertTrue(new SolutionExtensionResolverImpl().resolveSolutionExtensions(ext.getPath()).isEmpty());
		// A directory without ApplicationExtension.xml is not treated as an extension directory.
		assertFalse(new SolutionExtensionResolverImpl().isExtensionDir(new File(app, "s.nodesc")));
	}
}
