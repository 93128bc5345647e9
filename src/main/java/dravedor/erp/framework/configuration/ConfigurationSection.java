/*
 * Holds one node of a configuration tree: name/value properties in insertion order, plus child
 * sections grouped by name. Each name maps to a list, so repeated elements are kept. In ReadOnly
 * mode the public mutators throw, while the package-level addProperty and addSection skip the
 * check so builders in this package can still populate the node. Accessors lock on the instance.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 配置节点
 * 
 * 
 */
public class ConfigurationSection implements ConfigurationContainer {

	/** 配置节点名称 */
	private String name;

	/** 配置信息访问模式 */
	private ConfigurationMode mode;

	/** 节点下包含的配置信息 */
	private Map<String, String> properties;

	/** 节点下包含的子级配置节点 */
	private Map<String, List<ConfigurationSection>> sections;

	public ConfigurationSection(String sectionName) {
		this(sectionName, ConfigurationMode.ReadOnly);
	}

	public ConfigurationSection(String sectionName, ConfigurationMode configurationMode) {
		this.name = sectionName;
		this.mode = configurationMode;
		this.properties = new LinkedHashMap<>();
		this.sections = new LinkedHashMap<>();
	}

	/**
	 * Uses the given maps as they are instead of creating new ones, so later changes through
	 * either reference are seen by both.
	 */
	ConfigurationSection(String sectionName, Map<String, String> configurationItems,
			Map<String, List<ConfigurationSection>> configurationSections) {
		this.name = sectionName;

		this.properties = configurationItems;
		this.sections = configurationSections;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it bypass both the ReadOnly
	 * check and the lock.
	 */
	public Map<String, String> getProperties() {
		return this.properties;
	}

	public Map<String, List<ConfigurationSection>> getSections() {
		return this.sections;
	}

	@Override
	public synchronized String getProperty(String propertyName) {
		return this.properties.get(propertyName);
	}

	synchronized void addProperty(String propertyName, String propertyValue) {
		this.properties.put(propertyName, propertyValue);
	}

	public synchronized void setProperty(String propertyName, String propertyValue) {
		if (this.mode == ConfigurationMode.ReadOnly) {
			throw new ERPException(ERPExceptionType.WARN, "配置信息为只读模式，不允许设置属性值！");
		}

		this.properties.put(propertyName, propertyValue);
	}

	/**
	 * Returns the first section of that name in insertion order, or null when there is none.
	 */
	public synchronized ConfigurationSection getSection(String sectionName) {
		List<ConfigurationSection> sections = this.sections.get(sectionName);

		if ((sections == null) || (sections.size() == 0)) {
			return null;
		}
		return sections.get(0);
	}

	/**
	 * Returns an empty list rather than null when the name is absent; otherwise it returns the
	 * stored list itself.
	 */
	public synchronized List<ConfigurationSection> getSections(String sectionName) {
		List<ConfigurationSection> sections = this.sections.get(sectionName);

		if (sections == null) {
			return Collections.emptyList();
		}
		return sections;
	}

	public synchronized void addConfigurationSection(ConfigurationSection configurationSection) {
		if (this.mode == ConfigurationMode.ReadOnly) {
			throw new ERPException(ERPExceptionType.WARN, "配置信息为只读模式，不允许添加嵌套的配置节！");
		}
		addSection(configurationSection);
	}

	synchronized void addSection(ConfigurationSection configurationSection) {
		List<ConfigurationSection> sections = this.sections.get(configurationSection.getName());
		if (sections == null) {
			sections = new ArrayList<>();
			this.sections.put(configurationSection.getName(), sections);
		}
		sections.add(configurationSection);
	}
}
