/*
 * Runs the web application with both the layer repository and the resource store set to MinIO. The
 * MinIO server is played by an S3Proxy over a temporary directory, where each bucket is a
 * subdirectory and each object a file. minIOConfig rewrites the default configuration by text
 * replacement, and each test moves the stock layers into the bucket directory before starting. The
 * first test checks the local layer copy, deployment mode, aggregation, frontend serving, resource
 * writes and a missing bucket. The second checks that solutions, plugins and extensions found only
 * in the bucket run in the right order.
 */
package dravedor.erp.framework.core;

import static dravedor.erp.framework.core.LayerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.resource.ResourceUtils;
import dravedor.erp.stubs.S3ProxyLauncher;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.gaul.s3proxy.S3Proxy;
import org.junit.Test;

/**
 * 层仓库和资源存储都配置为MinIO（测试启动的S3Proxy替身）：各层从桶中读取，资源写入资源桶
 */
public class LayerRespositoryMinIOImplTest {

	private static Map<String, String> minIOConfig(int port, String layerBucket) {
		// Each key is a fragment of the default configuration and its value the replacement. Both
		// stores become MinIO, the endpoint gets the proxy's port, and the layer bucket name is
		// swapped.
		Map<String, String> config = new HashMap<>();
		config.put("<property name=\"dravedor.framework.layer.respository.class\">FileSystem</property>",
				"<property name=\"dravedor.framework.layer.respository.class\">MinIO</property>");
		config.put("<property name=\"dravedor.framework.resource.store\">FileSystem</property>",
				"<property name=\"dravedor.framework.resource.store\">MinIO</property>");
		config.put("http://localhost:9000", "http://localhost:" + port);
		config.put(">dravedor-layers<", ">" + layerBucket + "<");
		return config;
	}

	@Test
	public void layersAreReadFromTheBucket() throws Exception {
		File s3Dir = Files.createTempDirectory("s3proxy").toFile();
		// Port 0 leaves the port choice to the launcher; the actual port is read back through
		// getPort.
		S3Proxy s3Proxy = S3ProxyLauncher.start(s3Dir, 0, "minioadmin", "minioadmin");
		TestWebApp webApp = new TestWebApp(minIOConfig(s3Proxy.getPort(), "dravedor-layers"));
		// 各层只放在桶中，另加一个只在桶中的dvd层前端文件
		File localLayers = new File(webApp.getRoot(), "Project/Server/Layers");
		File bucket = new File(s3Dir, "dravedor-layers");
		// Moving rather than copying leaves no local layers, so everything found at start has to
		// come through the bucket.
		FileUtils.moveDirectory(localLayers, bucket);
		FileUtils.writeStringToFile(new File(bucket, "dvd/frontend/bucket.js"), "from bucket", StandardCharsets.UTF_8);
		try {
			webApp.start();
			File root = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
			// Layers read from the bucket are placed in Temp/layers-minio under the app root;
			// comparing canonical files ignores differences in path form.
			assertEquals(new File(webApp.getRoot(), "Temp/layers-minio").getCanonicalFile(), root.getCanonicalFile());
			// The dvd layer read from the bucket reports Package deployment.
			assertEquals(LayerDeploymentMode.Package, ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("dvd").getDeploymentMode());
			assertTrue(new File(webApp.getRoot(), "Temp/aggregation/got/tables/SysUser.xml").isFile());
			HttpURLConnection connection = (HttpURLConnection) new URL(webApp.getBaseUrl() + "/layers/dvd/bucket.js").openConnection();
			// bucket.js exists only in the bucket, so serving it proves frontend files are taken
			// from there.
			assertEquals("from bucket", TestWebApp.read(connection));

			ResourceUtils.writeItemByteArray("/minio/both.txt", new byte[] { 1 });
			// Resources go to their own bucket, dravedor-resource, which shows up as a directory
			// of the proxy.
			assertTrue(new File(s3Dir, "dravedor-resource/minio/both.txt").isFile());
		} finally {
			webApp.stop();
		}

		// A fresh configuration points at a bucket that does not exist. registerObjects runs
		// without a full start, and the error is expected from the first getLayersRoot call.
		new TestWebApp(minIOConfig(s3Proxy.getPort(), "no-such-bucket"));
		FrameworkManager.registerObjects();
		try {
			ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
			fail();
		} catch (ERPException e) {
			// The message must name the bucket, so a misconfigured name can be told from other
			// storage errors.
			assertTrue(e.getMessage(), e.getMessage().contains("no-such-bucket不存在"));
		}
		s3Proxy.stop();
	}

	@Test
	public void sourceSolutionsPluginsAndExtensionsAreFoundInTheBucket() throws Exception {
		// Clears any log left in the JVM-wide property by earlier tests.
		System.clearProperty("layers.log");
		File s3Dir = Files.createTempDirectory("s3proxy").toFile();
		S3Proxy s3Proxy = S3ProxyLauncher.start(s3Dir, 0, "minioadmin", "minioadmin");
		TestWebApp webApp = new TestWebApp(minIOConfig(s3Proxy.getPort(), "dravedor-layers"));
		File bucket = new File(s3Dir, "dravedor-layers");
		FileUtils.moveDirectory(new File(webApp.getRoot(), "Project/Server/Layers"), bucket);
		// The extension directory ext/demo.src is named after the solution it extends, and the
		// plugin sits under plg/<solution>/<plugin>.
		File src = appDir(new File(bucket, "app/demo.src"), "Application.xml", solutionXml("demo.src.layers.app.SrcSolution"));
		compile(new File(src, "binary/classes"), null,
				lifecycleSource("demo.src.layers.app.SrcSolution", "dravedor.erp.framework.core.solution.Solution", "src"));
		File plugin = appDir(new File(bucket, "plg/demo.src/demo.plugin"), "ApplicationPlugin.xml",
				pluginXml("demo.plugin", "demo.plugin", "demo.src", "demo.plugin.layers.plg.DemoPlugin"));
		compile(new File(plugin, "binary/classes"), null,
				lifecycleSource("demo.plugin.layers.plg.DemoPlugin", "dravedor.erp.framework.core.plugin.SolutionPlugin", "plugin"));
		File ext = appDir(new File(bucket, "ext/demo.src"), "ApplicationExtension.xml", extensionXml("demo.src.layers.ext.SrcExtension"));
		compile(new File(ext, "binary/classes"), null,
				lifecycleSource("demo.src.layers.ext.SrcExtension", "dravedor.erp.framework.core.extension.SolutionExtension", "ext"));
		// 对象存储不保存空目录（如binary/lib、model/got、model/resource）
		Files.walk(bucket.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).filter(File::isDirectory).forEach(File::delete);
		try {
			webApp.start();
			// Solution and extension register first and the solution initializes next. Only then
			// does the plugin register and initialize, and the extension initializes last with its
			// solution's name.
			assertEquals("src.registerObjects;ext.registerObjects;src.initialize;plugin.registerObjects;plugin.initialize;ext.initialize:demo.src;", log());
		} finally {
			webApp.stop();
			s3Proxy.stop();
		}
	}
}
