/*
 * Starts a test web app whose Config.xml has certain property elements replaced, then checks the
 * values FrameworkEnvironment reports and compares FrameworkVersion with version.txt. After the
 * app stops, it clears g3.dir and checks that the root directory is derived from g3.container.dir
 * and, failing that, from user.dir. It restores g3.dir and user.dir in finally.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * 设置从Config.xml读取，缺少时取缺省值；版本信息读自version.txt；环境根目录由g3.dir、g3.container.dir或user.dir得出
 */
public class FrameworkSettingsTest {

	private static String property(String name, String value) {
		return String.format("<property name=\"%s\">%s</property>", name, value);
	}

	@Test
	public void settingsAreReadFromConfigOrDefaulted() throws Exception {
		// Each key is a property element and each value its replacement. Entries with an empty
		// value are expected to fall back to defaults: 102400, "*" and Memory in the assertions
		// below.
		Map<String, String> config = new HashMap<String, String>();
		config.put(property("dravedor.framework.web.jsoncompress_length", "102400"), "");
		config.put(property("dravedor.framework.query.wildcard_character", "*"), "");
		config.put(property("dravedor.framework.core.debug", "false"), property("dravedor.framework.core.debug", "true"));
		config.put(property("dravedor.framework.security.session.store", "Memory"), "");
		config.put(property("dravedor.framework.objects.solutionname", "dravedor.df.basedata"), property("dravedor.framework.objects.solutionname", "demo.objects"));
		config.put(property("dravedor.framework.web.anonymous.userId", "admin"), property("dravedor.framework.web.anonymous.userId", "guest"));
		TestWebApp webApp = new TestWebApp(config);
		webApp.start();
		try {
			assertEquals(102400, FrameworkEnvironment.getJsoncompressLength());
			assertEquals("*", FrameworkEnvironment.getQueryWildcardCharacter());
			assertTrue(FrameworkEnvironment.isDebug());
			assertEquals(UserSessionStoreType.Memory, FrameworkEnvironment.getUserSessionStoreType());
			assertEquals("demo.objects", FrameworkEnvironment.getObjectsSolutionName());
			assertEquals("guest", FrameworkEnvironment.getWebAnonymousUserId());
			assertEquals(webApp.getRoot(), FrameworkEnvironment.getDravedorDir());
			// The temporary directory is "Temp" under the root directory.
			assertEquals(new File(webApp.getRoot(), "Temp"), FrameworkEnvironment.getTmpDir());

			Properties versionFile = new Properties();
			try (InputStream in = FrameworkVersion.class.getResourceAsStream("/dravedor/erp/version.txt")) {
				versionFile.load(in);
			}
			FrameworkVersion version = FrameworkVersion.getInstance();
			assertEquals(versionFile.getProperty("product"), version.getProduct());
			assertEquals(versionFile.getProperty("version"), version.getVersion());
			// For the publish date and the URL, the test only checks that they are present.
			assertNotNull(version.getPublishDate());
			assertNotNull(version.getURL());
		} finally {
			webApp.stop();
		}

		// 未给出g3.dir时由容器目录或jetty的bin目录（user.dir）推得根目录
		String g3Dir = System.getProperty("g3.dir");
		String userDir = System.getProperty("user.dir");
		try {
			// With g3.dir cleared, the root directory is taken from g3.container.dir.
			System.clearProperty("g3.dir");
			System.setProperty("g3.container.dir", webApp.getContainerDir().getPath());
			assertEquals(webApp.getRoot(), new MultiDataAreaDravedorServerEnvironmentImpl().getDravedorDir());
			System.clearProperty("g3.container.dir");
			// With neither property set, a user.dir of Tools/jetty/bin under the root must resolve
			// back to the root three levels up.
			System.setProperty("user.dir", new File(webApp.getRoot(), "Tools/jetty/bin").getPath());
			assertEquals(webApp.getRoot(), new MultiDataAreaDravedorServerEnvironmentImpl().getDravedorDir());
		} finally {
			System.setProperty("g3.dir", g3Dir);
			System.setProperty("user.dir", userDir);
		}
	}
}
