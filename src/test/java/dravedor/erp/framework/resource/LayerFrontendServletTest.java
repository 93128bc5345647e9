package dravedor.erp.framework.resource;

import static dravedor.erp.framework.core.LayerFixtures.*;
import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.extension.SolutionExtension;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动真实的Web应用，由/layers/*提供各层、方案、插件及扩展的前端文件（源码部署及包部署）
 */
public class LayerFrontendServletTest {

	public static class DemoSolution extends Solution {
		public void registerObjects() {
		}

		public void initialize() {
		}

		public void destroy() {
		}
	}

	public static class DemoPlugin extends SolutionPlugin {
		public void registerObjects() {
		}

		public void initialize() {
		}

		public void destroy() {
		}
	}

	public static class DemoExtension extends SolutionExtension {
		public void registerObjects() {
		}

		public void initialize() {
		}

		public void destroy() {
		}
	}

	private static TestWebApp webApp;

	/**
	 * The content is the file's own name; FileUtils creates missing parent directories.
	 */
	private static void write(File file) throws Exception {
		FileUtils.writeStringToFile(file, file.getName(), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a package in a fresh temp directory with its descriptor and one file under frontend;
	 * callers zip it into the layers tree.
	 */
	private static File packaged(String descriptorName, String descriptor, String frontendFile) throws Exception {
		File dir = appDir(Files.createTempDirectory("pkg").toFile(), descriptorName, descriptor);
		write(new File(dir, "frontend/" + frontendFile));
		return dir;
	}

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.<String, String>emptyMap());
		File layers = new File(webApp.getRoot(), "Project/Server/Layers");
		File client = new File(webApp.getRoot(), "Project/Client/DravedorERP/layers");
		// 源码部署：前端文件在客户端项目中；包部署：在层、方案、插件、扩展（包）的frontend目录中
		write(new File(client, "sys/js/sys.js"));
		write(new File(layers, "dvd/frontend/dvd.js"));
		appDir(new File(layers, "app/demo.src"), "Application.xml", solutionXml(DemoSolution.class.getName()));
		write(new File(client, "app/demo.src/src.js"));
		// The zip is named demo.pkg.app but served under /app/demo.pkg, so the suffix does not
		// appear in the URL.
		zip(packaged("Application.xml", solutionXml(DemoSolution.class.getName()), "pkg.js"), new File(layers, "app/demo.pkg.app"));
		appDir(new File(layers, "plg/demo.src/demo.plugin"), "ApplicationPlugin.xml",
				pluginXml("demo.plugin", "demo.plugin", "demo.src", DemoPlugin.class.getName()));
		write(new File(client, "plg/demo.src/demo.plugin/plugin.js"));
		// The packaged plugin has its own name demo.ppkg and refers to solution demo.src, so it is
		// served beside the source plugin under /plg/demo.src.
		zip(packaged("ApplicationPlugin.xml", pluginXml("demo.ppkg", "demo.ppkg", "demo.src", DemoPlugin.class.getName()), "ppkg.js"),
				new File(layers, "plg/demo.src/demo.ppkg.plugin"));
		appDir(new File(layers, "ext/demo.src"), "ApplicationExtension.xml", extensionXml(DemoExtension.class.getName()));
		write(new File(client, "ext/demo.src/srcext.js"));
		// The extension zip demo.pkg.app.ext is served as /ext/demo.pkg.
		zip(packaged("ApplicationExtension.xml", extensionXml(DemoExtension.class.getName()), "pkgext.js"), new File(layers, "ext/demo.pkg.app.ext"));
		webApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(webApp.getBaseUrl() + "/layers" + path).openConnection();
	}

	@Test
	public void layerSolutionPluginAndExtensionFilesAreServed() throws Exception {
		for (String path : new String[] { "/sys/js/sys.js", "/dvd/dvd.js", "/app/demo.src/src.js", "/app/demo.pkg/pkg.js",
				"/plg/demo.src/demo.plugin/plugin.js", "/plg/demo.src/demo.ppkg/ppkg.js", "/ext/demo.src/srcext.js", "/ext/demo.pkg/pkgext.js" }) {
			HttpURLConnection connection = get(path);
			assertEquals(path, 200, connection.getResponseCode());
			// The body must equal the last path segment, which is the name write stored in the
			// file.
			assertEquals(path.substring(path.lastIndexOf('/') + 1), TestWebApp.read(connection));
		}
	}

	@Test
	public void conditionalGetAnswersNotModified() throws Exception {
		HttpURLConnection first = get("/app/demo.src/src.js");
		// The ETag and Last-Modified of a plain first response are replayed below as validators.
		String eTag = first.getHeaderField("ETag");
		long lastModified = first.getHeaderFieldDate("Last-Modified", 0);
		HttpURLConnection matching = get("/app/demo.src/src.js");
		// An ETag listed second among several still matches, giving 304.
		matching.setRequestProperty("If-None-Match", "\"other\", " + eTag);
		assertEquals(304, matching.getResponseCode());
		HttpURLConnection other = get("/app/demo.src/src.js");
		// A tag that matches nothing gets the full 200 response.
		other.setRequestProperty("If-None-Match", "T-0-0");
		assertEquals(200, other.getResponseCode());
		HttpURLConnection since = get("/app/demo.src/src.js");
		since.setIfModifiedSince(lastModified);
		assertEquals(304, since.getResponseCode());
		HttpURLConnection older = get("/app/demo.src/src.js");
		// A date five seconds before the file's modification gives 200, since the file changed
		// after it.
		older.setIfModifiedSince(lastModified - 5000);
		assertEquals(200, older.getResponseCode());
	}

	@Test
	public void badPathsAndTraversalAnswerNotFound() throws Exception {
		// secret.txt sits in the client project above layers and is the target of the encoded
		// dot-dot paths below.
		File secret = new File(webApp.getRoot(), "Project/Client/DravedorERP/secret.txt");
		write(secret);
		// Empty paths, bare layers, folders, unknown names and dot-dot segments encoded as %2e%2e
		// all give 404, never a listing or a file outside the layer.
		for (String path : new String[] { "", "/", "/sys", "/nolayer/a.js", "/sys/none.js", "/sys/js", "/app/demo.src", "/app/",
				"/app/nosolution/a.js", "/plg/demo.src", "/plg/demo.src/demo.plugin", "/plg/demo.src/noplugin/a.js", "/ext/demo.src",
				"/ext/nosolution/a.js", "/sys/%2e%2e/secret.txt", "/app/demo.src/%2e%2e/%2e%2e/secret.txt" }) {
			assertEquals(path, 404, get(path).getResponseCode());
		}
	}
}
