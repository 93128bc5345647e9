/*
 * Tests reading, editing and writing back the configuration, always on a temporary copy of the
 * shipped Config.xml so the shipped file is left unchanged. The editable test checks known values,
 * changes and adds properties, adds two sections with the same name, writes the file with a
 * DOCTYPE and reads it again. The read-only test checks that changes are refused with WARN and
 * leave no trace, and that a missing file is reported with the parse error message.
 */
package dravedor.erp.framework.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 配置文件：以随程序发布的Config.xml的副本读入、修改并写回
 */
public class ConfigurationFactoryImplTest {

	private static File copyShippedConfig() throws Exception {
		// Each call creates a new temporary directory, so the two tests never see each other's
		// writes.
		File file = new File(Files.createTempDirectory("config").toFile(), "Config.xml");
		FileUtils.copyFile(new File("Project/Server/DravedorERP/WEB-INF/config/Config.xml"), file);
		return file;
	}

	@Test
	public void editableFileIsReadChangedAndWrittenBack() throws Exception {
		File file = copyShippedConfig();
		ConfigurationFactory factory = new ConfigurationFactoryImpl();
		// Editable mode allows setProperty and addConfigurationSection; the single-argument
		// buildConfiguration used in the other test refuses both.
		Configuration configuration = factory.buildConfiguration(file, ConfigurationMode.Editable);

		assertEquals("dravedor-configuration", configuration.getName());
		ConfigurationSection general = configuration.getSection("general-configuration");
		assertEquals("102400", general.getProperty("dravedor.framework.web.jsoncompress_length"));
		// An empty property reads back as "", not null.
		assertEquals("", configuration.getSection("session-configuration")
				.getProperty("dravedor.framework.security.session.redis.password"));

		general.setProperty("dravedor.framework.web.jsoncompress_length", "100");
		// Setting a name that is absent adds it, and the reread below finds it.
		general.setProperty("dravedor.framework.new", "added");
		ConfigurationSection child = new ConfigurationSection("data-area", ConfigurationMode.Editable);
		child.setProperty("name", "a");
		configuration.addConfigurationSection(child);
		// Both sections named "data-area" are kept in order, and the reread expects "b" at index
		// 1.
		ConfigurationSection second = new ConfigurationSection("data-area", ConfigurationMode.Editable);
		second.setProperty("name", "b");
		configuration.addConfigurationSection(second);

		// The array gives the root element name, the public id and the system id of the DOCTYPE,
		// as the assertion that follows shows.
		new ConfigurationWriterImpl().writeConfiguration(configuration,
				new String[] { "dravedor-configuration", "-//Dravedor//Config//EN", "config.dtd" }, file);
		String xml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<!DOCTYPE dravedor-configuration PUBLIC \"-//Dravedor//Config//EN\" \"config.dtd\">"));
		// An empty config.dtd is placed next to the written file, so the system id in its DOCTYPE
		// points at an existing file when the file is read again.
		FileUtils.write(new File(file.getParentFile(), "config.dtd"), "", StandardCharsets.UTF_8);

		Configuration reread = factory.buildConfiguration(file);
		ConfigurationSection rereadGeneral = reread.getSection("general-configuration");
		assertEquals("100", rereadGeneral.getProperty("dravedor.framework.web.jsoncompress_length"));
		assertEquals("added", rereadGeneral.getProperty("dravedor.framework.new"));
		// Properties that were left untouched survive the write.
		assertEquals("false", rereadGeneral.getProperty("dravedor.framework.core.debug"));
		assertEquals("org.h2.Driver", reread.getSection("logging-configuration")
				.getProperty("dravedor.framework.logging.database.driver_class"));
		assertEquals(2, reread.getSections("data-area").size());
		assertEquals("b", reread.getSections("data-area").get(1).getProperty("name"));
	}

	@Test
	public void readOnlyRefusesChangesAndErrorsAreReported() throws Exception {
		File file = copyShippedConfig();
		Configuration configuration = new ConfigurationFactoryImpl().buildConfiguration(file);
		ConfigurationSection general = configuration.getSection("general-configuration");
		try {
			// A change on a read-only section throws WARN and leaves the old value in place, as
			// checked below.
			general.setProperty("dravedor.framework.core.debug", "true");
			fail("只读配置不允许修改");
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN, e.getType());
		}
		try {
			// The refused section leaves nothing behind: getSection returns null and getSections
			// returns an empty list.
			configuration.addConfigurationSection(new ConfigurationSection("x"));
			fail("只读配置不允许添加配置节");
		} catch (ERPException e) {
			assertEquals(ERPExceptionType.WARN, e.getType());
		}
		assertEquals("false", general.getProperty("dravedor.framework.core.debug"));
		assertNull(configuration.getSection("x"));
		assertTrue(configuration.getSections("x").isEmpty());

		try {
			new ConfigurationFactoryImpl().buildConfiguration(new File(file.getParentFile(), "missing.xml"));
			fail("文件不存在时应报错");
		} catch (ERPException e) {
			assertEquals("解析配置文件时出现错误", e.getMessage());
		}
	}
}
