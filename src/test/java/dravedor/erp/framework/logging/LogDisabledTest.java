/*
 * Checks that with logging disabled in the shipped configuration, a web log call leaves no logging
 * data directory under the environment root.
 */
package dravedor.erp.framework.logging;

import static org.junit.Assert.assertFalse;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.test.TestWebApp;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * dravedor.framework.logging.enable为false（出厂配置）时不写日志数据库
 */
public class LogDisabledTest {

	@Test
	public void nothingIsWrittenWhenLoggingIsOff() throws Exception {
		TestWebApp environment = new TestWebApp(Collections.<String, String> emptyMap());
		FrameworkManager.registerObjects();
		Log.logWeb("s", "r", "DAT", "/x", "u1", "n", "c", new Date(), 5, null, "");
		// The pause gives any background writer time to create files; without it the absence check
		// could pass before a write happened.
		Thread.sleep(1000);
		assertFalse(new File(environment.getRoot(), "Data/logging").exists());
	}
}
