/*
 * Reads an XML file into a Configuration tree. The root element's name names the configuration,
 * each child element called property becomes a name/text pair, and any other child becomes a
 * section built recursively by the same rule. Any failure while loading or building is rethrown as
 * an ERPException.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * 配置文件工厂默认实现，从XML格式配置文件中构建配置对象
 * 
 * 
 */
@SuppressWarnings({ "unchecked" })
public class ConfigurationFactoryImpl implements ConfigurationFactory {

	@Override
	public Configuration buildConfiguration(File configurationFile) {
		// Defaults to ReadOnly mode. Sections are still filled in, because building uses the
		// package-level add methods rather than the mode-checked ones.
		return buildConfiguration(configurationFile, ConfigurationMode.ReadOnly);
	}

	@Override
	public Configuration buildConfiguration(File configurationFile, ConfigurationMode configurationMode) {
		try {
			Document doc = FileIOXML.loadDocument(configurationFile.getAbsolutePath());
			Element root = doc.getRootElement();
			String rootName = root.getName();
			Configuration configuration = new Configuration(rootName, configurationMode);
			for (Iterator<Element> it = root.elements().iterator(); it.hasNext();) {
				Element element = it.next();
				if (isPropertyElement(element)) {
					configuration.addProperty(element.attributeValue("name"), element.getText());
				} else {
					ConfigurationSection configurationSection = buildSection(element, configurationMode);
					configuration.addSection(configurationSection);
				}
			}
			return configuration;
		} catch (Exception e) {
			throw new ERPException("解析配置文件时出现错误", e);
		}
	}

	// Repeated elements with one name stay separate sections, listed in document order under that
	// name; nesting depth is limited only by the call stack.
	private ConfigurationSection buildSection(Element element, ConfigurationMode configurationMode) {
		ConfigurationSection configurationSection = new ConfigurationSection(element.getName(), configurationMode);
		for (Iterator<Element> it = element.elements().iterator(); it.hasNext();) {
			Element childElement = it.next();
			if (isPropertyElement(childElement)) {
				configurationSection.addProperty(childElement.attributeValue("name"), childElement.getText());
			} else {
				ConfigurationSection childSection = buildSection(childElement, configurationMode);
				configurationSection.addSection(childSection);
			}
		}
		return configurationSection;
	}

	private boolean isPropertyElement(Element element) {
		return "property".equals(element.getName());
	}

}
