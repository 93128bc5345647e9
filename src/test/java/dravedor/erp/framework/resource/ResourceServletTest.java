/*
 * Starts a real web app with the file-system store and checks the /resource servlet together with
 * ResourceUtils storage operations. Files are written through ResourceUtils in the test JVM and
 * then served over HTTP from the same store; GET is refused until a path pattern is made public.
 * webApp is protected and static so ResourceServletMinIOTest can start its own app for the same
 * tests.
 */
package dravedor.erp.framework.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.test.TestWebApp;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动真实的Web应用（文件系统资源存储），经ResourceUtils写入资源，由/resource/*提供
 */
public class ResourceServletTest {

	protected static TestWebApp webApp;

	@BeforeClass
	public static void startWebApp() throws Exception {
		webApp = new TestWebApp(Collections.emptyMap());
		webApp.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		webApp.stop();
	}

	/**
	 * Returns an unsent connection; the request goes out when the response code or a stream is
	 * first read.
	 */
	static HttpURLConnection open(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(webApp.getBaseUrl() + path).openConnection();
		connection.setRequestMethod(method);
		return connection;
	}

	@Test
	public void storedFileIsServedWithItsHeaders() throws Exception {
		ResourceUtils.writeItemByteArray("/private/a.txt", "private".getBytes(StandardCharsets.UTF_8));
		// No public pattern covers the path yet, so GET gets 403 although the file exists.
		assertEquals(403, open("GET", "/resource/private/a.txt").getResponseCode());

		// The pattern is a regular expression matched against the resource path.
		ResourceUtils.addPublicReadPath("/pub/.*");
		ResourceUtils.writeItemStream("/pub/docs/hello.txt", new ByteArrayInputStream("hello world".getBytes(StandardCharsets.UTF_8)));
		ResourceItem item = ResourceUtils.listItems("/pub/docs/hello.txt").get(0);
		HttpURLConnection get = open("GET", "/resource/pub/docs/hello.txt");
		assertEquals(200, get.getResponseCode());
		assertTrue(get.getContentType().startsWith("text/plain"));
		assertEquals("11", get.getHeaderField("Content-Length"));
		// The ETag is "T-", the byte length, "-", and the modification time in milliseconds, so
		// "T-11-" plus the time for the eleven-byte hello world.
		assertEquals("T-11-" + item.lastModified(), get.getHeaderField("ETag"));
		// Last-Modified carries whole seconds only, so both sides are compared after dividing by
		// 1000.
		assertEquals(item.lastModified() / 1000, get.getHeaderFieldDate("Last-Modified", 0) / 1000);
		assertEquals("hello world", TestWebApp.read(get));

		HttpURLConnection head = open("HEAD", "/resource/pub/docs/hello.txt");
		assertEquals(200, head.getResponseCode());
		assertEquals("11", head.getHeaderField("Content-Length"));
		assertEquals("T-11-" + item.lastModified(), head.getHeaderField("ETag"));
		// HEAD returns the same headers with an empty body.
		assertEquals(-1, head.getInputStream().read());

		assertEquals(404, open("GET", "/resource/pub/docs/none.txt").getResponseCode());
		// /resource with no path gives 404.
		assertEquals(404, open("GET", "/resource").getResponseCode());
	}

	@Test
	public void listNeedsLoginAndAPath() throws Exception {
		JSONObject anonymous = JSON.parseObject(TestWebApp.read(open("GET", "/resource/list?path=/pub")));
		// The list call answers an anonymous caller with a JSON body whose errcode is 403, not an
		// HTTP error.
		assertEquals(403, anonymous.getIntValue("errcode"));
	}

	@Test
	public void storePutListCopyMoveRemove() throws Exception {
		ResourceUtils.writeItemByteArray("/store/a/one.txt", "1".getBytes(StandardCharsets.UTF_8));
		ResourceUtils.writeItemByteArray("/store/a/sub/two.txt", "22".getBytes(StandardCharsets.UTF_8));
		ResourceUtils.writeItemByteArray("/store/a/sub/deep/three.txt", "333".getBytes(StandardCharsets.UTF_8));
		// Without the recursive flag only direct files are listed, not subfolders or their files.
		assertEquals("[/store/a/one.txt]", paths(ResourceUtils.listItems("/store/a")));
		// The recursive list gives a folder's files before those of its subfolders.
		assertEquals("[/store/a/one.txt, /store/a/sub/two.txt, /store/a/sub/deep/three.txt]", paths(ResourceUtils.listItems("/store/a", true)));
		// size is the byte count, 2 for "22"; listing a file path returns that one item.
		assertEquals(2L, ResourceUtils.listItems("/store/a/sub/two.txt").get(0).size());
		assertEquals("two.txt", ResourceUtils.listItems("/store/a/sub/two.txt").get(0).getName());
		// exists is true for a folder as well as a file.
		assertTrue(ResourceUtils.exists("/store/a/sub"));
		assertFalse(ResourceUtils.exists("/store/none"));
		assertTrue(ResourceUtils.listItems("/store/none").isEmpty());

		ResourceUtils.copyItem("/store/a/one.txt", "/store/b/one.txt");
		// Copying a folder puts its contents under the new name, so sub is dropped from the copied
		// paths.
		ResourceUtils.copyItem("/store/a/sub", "/store/c");
		assertArrayEquals("1".getBytes(StandardCharsets.UTF_8), ResourceUtils.readItemByteArray("/store/b/one.txt"));
		assertEquals("[/store/c/two.txt, /store/c/deep/three.txt]", paths(ResourceUtils.listItems("/store/c", true)));
		assertTrue(ResourceUtils.exists("/store/a/one.txt"));

		ResourceUtils.writeItemByteArray("/store/b/one.txt", "changed".getBytes(StandardCharsets.UTF_8));
		// Moving onto an existing file replaces it and removes the source.
		ResourceUtils.moveItem("/store/b/one.txt", "/store/a/one.txt");
		assertFalse(ResourceUtils.exists("/store/b/one.txt"));
		assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), ResourceUtils.readItemByteArray("/store/a/one.txt"));
		ResourceUtils.moveItem("/store/c", "/store/d");
		assertFalse(ResourceUtils.exists("/store/c"));
		assertEquals("[/store/d/two.txt, /store/d/deep/three.txt]", paths(ResourceUtils.listItems("/store/d", true)));

		ResourceUtils.deleteItem("/store/a/sub");
		ResourceUtils.deleteItem("/store/a/one.txt");
		assertFalse(ResourceUtils.exists("/store/a/sub/two.txt"));
		assertFalse(ResourceUtils.exists("/store/a/one.txt"));
		// Deleting a missing item is not an error.
		ResourceUtils.deleteItem("/store/none.txt");

		// Reading or copying a missing file, moving a missing folder, and a path climbing out of
		// the store with .. each throw a RuntimeException.
		for (Runnable bad : new Runnable[] { () -> ResourceUtils.readItemStream("/store/none.txt"),
				() -> ResourceUtils.copyItem("/store/none.txt", "/store/x.txt"),
				() -> ResourceUtils.moveItem("/store/none", "/store/x"),
				() -> ResourceUtils.readItemStream("/../../../Project/Server/DravedorERP/WEB-INF/config/Config.xml") }) {
			try {
				bad.run();
				fail();
			} catch (RuntimeException expected) {
			}
		}
	}

	private static String paths(List<ResourceItem> items) {
		return items.stream().map(ResourceItem::getPath).collect(Collectors.toList()).toString();
	}
}
