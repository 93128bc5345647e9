/*
 * Runs every ResourceServletTest test again with the resource store switched to MinIO, backed by
 * an S3Proxy started over a temp directory, and adds two checks on the stored files. The static
 * startWebApp and stopWebApp hide the parent's, so JUnit runs these instead. The configuration map
 * rewrites the shipped store and endpoint settings to point at the proxy's port.
 */
package dravedor.erp.framework.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.erp.stubs.S3ProxyLauncher;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.gaul.s3proxy.S3Proxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 同ResourceServletTest，资源存储为MinIO：桶在测试启动的S3Proxy替身中
 */
public class ResourceServletMinIOTest extends ResourceServletTest {

	private static S3Proxy s3Proxy;

	private static File s3Dir;

	@BeforeClass
	public static void startWebApp() throws Exception {
		s3Dir = Files.createTempDirectory("s3proxy").toFile();
		// Port 0 lets a free port be chosen; the actual one is read back with getPort for the
		// endpoint.
		s3Proxy = S3ProxyLauncher.start(s3Dir, 0, "minioadmin", "minioadmin");
		Map<String, String> config = new HashMap<>();
		// Each map entry is a literal text replacement on the shipped configuration, so keys must
		// match the file exactly.
		config.put("<property name=\"dravedor.framework.resource.store\">FileSystem</property>",
				"<property name=\"dravedor.framework.resource.store\">MinIO</property>");
		config.put("<property name=\"dravedor.framework.resource.minio.endpoint\">http://localhost:9000</property>",
				"<property name=\"dravedor.framework.resource.minio.endpoint\">http://localhost:" + s3Proxy.getPort() + "</property>");
		webApp = new TestWebApp(config);
		webApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
		s3Proxy.stop();
	}

	@Test
	public void filesAreKeptInTheBucket() throws Exception {
		ResourceUtils.writeItemByteArray("/bucket/kept.txt", new byte[] { 1 });
		// Objects land under the dravedor-resource bucket folder, with the resource path kept as
		// the key.
		assertTrue(new File(s3Dir, "dravedor-resource/bucket/kept.txt").isFile());
	}

	@Test
	public void folderPathEndingWithSlashKeepsItsNames() throws Exception {
		ResourceUtils.writeItemByteArray("/slash/a/one.txt", new byte[] { 1 });
		// A trailing-slash source and target move every object under the folder and keep the file
		// names.
		ResourceUtils.moveItem("/slash/a/", "/slash/b/");
		assertTrue(new File(s3Dir, "dravedor-resource/slash/b/one.txt").isFile());
		// After the move no object remains under the old prefix, so the folder no longer exists.
		assertFalse(ResourceUtils.exists("/slash/a"));
	}
}
