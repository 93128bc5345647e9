/*
 * Turns a Configuration tree back into XML in the layout the factory reads. The root element takes
 * the configuration name, each property becomes a property element with a name attribute and the
 * value as its text, and each section becomes a child element named after it, written recursively.
 * The document is then saved through FileIOXML, and any save failure is rethrown as an
 * ERPException.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * 配置文件编写器默认实现
 * 
 * 
 */
@SuppressWarnings({ "unchecked" })
public class ConfigurationWriterImpl implements ConfigurationWriter {

	@Override
	public void writeConfiguration(Configuration configuration, File outputFile) {
		writeConfiguration(configuration, null, outputFile);
	}

	@Override
	public void writeConfiguration(Configuration configuration, String[] docType, File outputFile) {
		Document doc = DocumentHelper.createDocument();

		// docType must hold at least three entries, used as the DOCTYPE name, public ID and system
		// ID; null writes no DOCTYPE.
		if (docType != null) {
			doc.addDocType(docType[0], docType[1], docType[2]);
		}

		Element root = DocumentHelper.createElement(configuration.getName());
		doc.setRootElement(root);
		
		Map<String, String> configurationProperties = configuration.getProperties();
		for (Iterator<String> iter1 = configurationProperties.keySet().iterator(); iter1.hasNext();) {
			String property = iter1.next();
			Element element = root.addElement("property");
			element.addAttribute("name", property);
			element.setText(configurationProperties.get(property));
		}
		
		Map<String, List<ConfigurationSection>> configurationSections = configuration.getSections();
		for (Iterator<List<ConfigurationSection>> iter1 = configurationSections.values().iterator(); iter1.hasNext();) {
			List<ConfigurationSection> sections = iter1.next();
			for (Iterator<ConfigurationSection> iter2 = sections.iterator(); iter2.hasNext();) {
				ConfigurationSection section = iter2.next();
				Element element = root.addElement(section.getName());
				writeSection(section, element);
			}
		}

		try {
			FileIOXML.saveDocument(outputFile.getAbsolutePath(), doc);
		} catch (Exception e) {
			throw new ERPException("写入配置文件时出现错误！", e);
		}
	}

	// Within a section, all properties are written before any child section, and same-named
	// sections are written together in the order they were added. A file whose elements were
	// interleaved is therefore rewritten in this grouped order.
	private void writeSection(ConfigurationSection section, Element domElement) {
		Map<String, String> configurationProperties = section.getProperties();
		for (Iterator<String> iter1 = configurationProperties.keySet().iterator(); iter1.hasNext();) {
			String property = iter1.next();
			Element element = domElement.addElement("property");
			element.addAttribute("name", property);
			element.setText(configurationProperties.get(property));
		}

		Map<String, List<ConfigurationSection>> configurationSections = section.getSections();
		for (Iterator<List<ConfigurationSection>> iter1 = configurationSections.values().iterator(); iter1.hasNext();) {
			List<ConfigurationSection> sections = iter1.next();
			for (Iterator<ConfigurationSection> iter2 = sections.iterator(); iter2.hasNext();) {
				ConfigurationSection childSection = iter2.next();
				Element element = domElement.addElement(childSection.getName());
				writeSection(childSection, element);
			}
		}
	}

}
