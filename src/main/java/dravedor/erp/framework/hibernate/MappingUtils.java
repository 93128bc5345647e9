/*
 * Derives Hibernate mapping data for GOT tables: a table's record class name and class, record
 * property names from field names, and an hbm XML mapping built with dom4j. getRecordClassName is
 * the single naming rule behind buildMapping, getRecordClass and getMappingEntityName, so mapped
 * names and loaded classes agree.
 */
package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Hibernate映射工具：GOT表的记录类及由表字段生成的映射
 * 
 */
public class MappingUtils {
	/**
	 * 记录类对应的Hibernate实体名，即表在最上层的记录类名
	 */
	public static String getMappingEntityName(Class<?> recordClass) {
		// Goes from the class to its table name, then back to the table's record class name; an
		// unknown class or table throws.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass);
		GOT_Table table = tableName == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (table == null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("记录类%s对应的表不存在", recordClass.getName()));
		return getRecordClassName(table);
	}

	/**
	 * 表的记录类名：<应用或插件>.layers.<最后修改表的层>.tables.<表名>，应用或插件取自表ID（<应用或插件>.<编号>），
	 * 插件创建、扩展修改的表在应用的包下
	 */
	public static String getRecordClassName(GOT_Table table) {
		// Example: the ID sales.1023 gives the namespace sales, and the name inv.Order gives
		// Order; an ID without a dot makes substring throw.
		String namespace = table.getId().substring(0, table.getId().lastIndexOf('.'));
		String name = table.getName().substring(table.getName().lastIndexOf('.') + 1);
		// Only tables created in plg and last modified in ext move to their solution's namespace.
		// For example, plugin p1 of solution sales yields sales.layers.ext.tables.Order.
		if ("plg".equals(table.getCreatedLayer()) && "ext".equals(table.getModifiedLayer()))
			namespace = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace)
					.getSolutionName();
		return String.format("%s.layers.%s.tables.%s", namespace, table.getModifiedLayer(), name);
	}

	/**
	 * 由最后修改表的层的类加载器加载表的记录类
	 */
	public static Class<?> getRecordClass(GOT_Table table) throws ClassNotFoundException {
		// Uses the modified layer's loader, which matches the layer segment of the class name.
		return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(table.getModifiedLayer())
				.loadClass(getRecordClassName(table));
	}

	/**
	 * 表字段的记录属性名：字段Name对应属性name，a.b.c对应a_b$c
	 */
	public static String getPropertyName(String fieldName) {
		// Example: Cust.Addr.City becomes Cust_Addr$City, then cust_Addr$City once the first
		// letter is lowered.
		String name = fieldName;
		if (name.contains("."))
			name = name.substring(0, name.lastIndexOf('.')).replace('.', '_') + "$"
					+ name.substring(name.lastIndexOf('.') + 1);
		return StringHelper.lowerFirst(name);
	}

	/**
	 * 由表字段生成记录类的Hibernate映射：主键recId，按RecordCM映射的系统字段，字段Name对应属性name，a.b.c对应a_b$c
	 */
	public static String buildMapping(GOT_Table table) {
		List<String> properties = new ArrayList<String>();
		GOT_Property_RecordCM recordCM = table.getRecordCM();
		// Session and DateTimeBySession add the two session IDs. DateTimeBy and DateTimeBySession
		// add created and modified date, time and user, so DateTimeBySession gets all eight.
		if (recordCM == GOT_Property_RecordCM.Session || recordCM == GOT_Property_RecordCM.DateTimeBySession)
			properties.addAll(Arrays.asList("createdSessionId", "modifiedSessionId"));
		if (recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession)
			properties.addAll(Arrays.asList("createdDate", "createdTime", "createdBy", "modifiedDate", "modifiedTime",
					"modifiedBy"));
		for (GOT_Table.TableField field : table.getTableFields()) {
			String name = getPropertyName(field.getName());
			// recId is skipped because it is the id element. The case-insensitive check drops
			// fields that repeat a system property, such as CreatedBy.
			if (!"recId".equalsIgnoreCase(name) && !containsIgnoreCase(properties, name))
				properties.add(name);
		}

		Document doc = DocumentHelper.createDocument();
		Element classElement = doc.addElement("hibernate-mapping").addElement("class");
		classElement.addAttribute("name", getRecordClassName(table));
		// Dots become underscores in the table name, e.g. inv.Order maps to table inv_Order.
		classElement.addAttribute("table", table.getName().replace('.', '_'));
		Element idElement = classElement.addElement("id");
		idElement.addAttribute("name", "recId");
		idElement.addAttribute("column", "RecId");
		// native leaves key generation to the database dialect.
		idElement.addElement("generator").addAttribute("class", "native");
		for (String property : properties) {
			Element propertyElement = classElement.addElement("property");
			propertyElement.addAttribute("name", property);
			// $ is replaced in column names: cust_Addr$City maps to the column cust_Addr_City.
			propertyElement.addAttribute("column", property.replace('$', '_'));
		}
		return doc.asXML();
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String item : names)
			if (item.equalsIgnoreCase(name))
				return true;
		return false;
	}
}
