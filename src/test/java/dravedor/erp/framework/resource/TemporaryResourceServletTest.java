package dravedor.erp.framework.resource;

import static org.junit.Assert.assertEquals;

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
 * 启动真实的Web应用，由/temp/*提供环境Temp目录下的文件
 */
public class TemporaryResourceServletTest {

	private static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.emptyMap());
		webApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(webApp.getBaseUrl() + path).openConnection();
	}

	@Test
	public void temporaryFileIsServedOnlyInsideTemp() throws Exception {
		File temp = new File(webApp.getRoot(), "Temp");
		File report = new File(temp, "export/report.csv");
		FileUtils.writeStringToFile(report, "a,b\n1,2\n", StandardCharsets.UTF_8);
		// The file exists but no pattern covers it yet, so the answer is 403.
		assertEquals(403, get("/temp/export/report.csv").getResponseCode());

		// The pattern is matched against the path inside Temp, without the /temp prefix.
		ResourceUtils.addTemporaryPublicReadPath("/export/.*");
		HttpURLConnection connection = get("/temp/export/report.csv");
		assertEquals(200, connection.getResponseCode());
		assertEquals("8", connection.getHeaderField("Content-Length"));
		// Same ETag form as /resource: "T-", 8 bytes for the CSV text, then the modification time
		// in milliseconds.
		assertEquals("T-8-" + report.lastModified(), connection.getHeaderField("ETag"));
		assertEquals("a,b\n1,2\n", TestWebApp.read(connection));

		assertEquals(404, get("/temp/export/none.csv").getResponseCode());
		// A folder or the bare /temp gives 404, not a listing.
		assertEquals(404, get("/temp/export/").getResponseCode());
		assertEquals(404, get("/temp").getResponseCode());
		// Temp中指向Temp之外的链接
		File outside = new File(webApp.getRoot(), "outside.csv");
		FileUtils.writeStringToFile(outside, "secret", StandardCharsets.UTF_8);
		Files.createSymbolicLink(new File(temp, "export/link.csv").toPath(), outside.toPath());
		// The link lies inside Temp and matches the pattern, yet gives 404 because its target is
		// outside Temp.
		assertEquals(404, get("/temp/export/link.csv").getResponseCode());
	}
}
