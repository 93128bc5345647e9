/*
 * Converts a dom4j XML model tree into nested fastjson objects. It has one public entry for the
 * whole GOT model and another for a single form. GOTXml2Json fans out to DataDictionary,
 * MenuItems, Menus and the main Menu. Each converter then recurses into its children, usually
 * copying every XML attribute as a string key, tagging the object with a fixed qname and folding a
 * Properties child into a Properties map. Collections take two shapes: name-keyed objects with an
 * id marker for top-level sections, and ordered arrays where sibling order matters. The GOT side
 * stores each property's text under V, the form side under Value; the methods share no state, so
 * they can be called in any order.
 */
package dravedor.erp.gotmodel.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Stateless holder of static converters; nothing is cached between calls. Each call builds new
 * JSON objects unless the caller passes its own jo to be filled, and several converters require
 * the child sections they look up to exist.
 */
public class GOTXML2Json {

    /**
     * 获取GOTModel全量数据
     */
    public static JSONObject GOTXml2Json(Element got) {
        // Assumes got has DataDictionary, MenuItems, Menus and Menu children. dom4j returns null
        // for a missing one, and the converter it is handed to then throws a NullPointerException
        // on its first access to that element.
        JSONObject jo = new JSONObject();
        Node dataDictionary = got.selectSingleNode("DataDictionary");
        jo.put("DataDictionary", DataDictionaryXml2Json((Element) dataDictionary, null));
        Node menuItems = got.selectSingleNode("MenuItems");
        jo.put("MenuItems", MenuItemsXml2Json((Element) menuItems, null));
        Node menus = got.selectSingleNode("Menus");
        jo.put("Menus", MenusXml2Json((Element) menus, null));
        // The single direct Menu child is the main menu tree and is stored under MainMenu,
        // separate from the named menus collected from the Menus section.
        Node mainMenu = got.selectSingleNode("Menu");
        jo.put("MainMenu", MainMenuXml2Json((Element) mainMenu, null));
        // licenseInfo is an attribute of the root, not a child element; dom4j yields null when it
        // is absent, so the key then maps to null.
        jo.put("licenseInfo",got.attributeValue("licenseInfo"));
        return jo;
    }

    /**
     * 获取DataDictionary数据
     */
    public static JSONObject DataDictionaryXml2Json(Element dataDictionary, JSONObject jo) {
        // A caller may pass an existing jo to have Enums, DataTypes and Tables merged into it,
        // replacing any such keys it already holds; GOTXml2Json passes null, so a new object is
        // made.
        if (jo == null) {
            jo = new JSONObject();
        }
        Node enums = dataDictionary.selectSingleNode("Enums");
        jo.put("Enums", EnumsXml2Json((Element) enums, null));
        Node datatypes = dataDictionary.selectSingleNode("DataTypes");
        jo.put("DataTypes", DataTypes2Json((Element) datatypes, null));
        Node tables = dataDictionary.selectSingleNode("Tables");
        jo.put("Tables", TablesXml2Json((Element) tables, null));
        return jo;
    }

    /**
     * Builds a map of data types keyed by their name attribute and picks the converter by the type
     * attribute. String types also read an optional DataTypeRelation, Component types read an
     * optional DataTypeArray, and any other value, including a missing type, gets the plain
     * attributes-plus-Properties form. For example, a child with type Component and name Address
     * lands at key Address and gains DataTypeArrayItems when it has a DataTypeArray.
     */
    public static JSONObject DataTypes2Json(Element dataTypes, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List els = dataTypes.elements();
        // id is written before the loop, so a data type whose name is id would replace this
        // marker. Two data types with the same name leave only the later one; the same holds for
        // the other name-keyed sections below.
        jo.put("id", "DataTypes");
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element dataType = (Element)iterator.next();
            String eqname =dataType.attributeValue("name");
            // The constant is compared first, so a missing type attribute (null) falls through to
            // the generic branch instead of throwing.
            if("String".equals(dataType.attributeValue("type"))){
                jo.put(eqname, StringDataTypeXml2Json(dataType,null));
            }
            else if("Component".equals(dataType.attributeValue("type"))){
                jo.put(eqname, ComponentDataTypeXml2Json(dataType,null));
            }
            else{
                jo.put(eqname,DataTypeXml2Json(dataType,null));
            }
        }
        return jo;
    }

    /**
     * Every child of Enums is converted as an enum, whatever its element name, and keyed by its
     * name attribute next to the id marker.
     */
    public static JSONObject EnumsXml2Json(Element enums, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List els = enums.elements();
        jo.put("id", "Enums");
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element enumItem = (Element) iterator.next();
            String eqname = enumItem.attributeValue("name");
            jo.put(eqname, EnumXml2Json(enumItem, null));
        }
        return jo;
    }

    /**
     * Every child of Tables is converted as a table and keyed by name. Each must carry the
     * Properties, TableFields, TableIndexes and TableFieldGroups children that TableXml2Json looks
     * up.
     */
    public static JSONObject TablesXml2Json(Element tables, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List els = tables.elements();
        jo.put("id", "Tables");
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element table = (Element) iterator.next();
            String eqname = table.attributeValue("name");
            jo.put(eqname, TableXml2Json(table, null));
        }
        return jo;
    }

    /**
     * Menu items are keyed by name here. The same MenuItemXml2Json also serves the main menu tree,
     * where items sit in ordered arrays instead.
     */
    public static JSONObject MenuItemsXml2Json(Element menuItems, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List els = menuItems.elements();
        jo.put("id", "MenuItems");
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element menuItem = (Element) iterator.next();
            String eqname = menuItem.attributeValue("name");
            jo.put(eqname, MenuItemXml2Json(menuItem, null));
        }
        return jo;
    }

    /**
     * Named menus are keyed by name, and each is expanded by MenuXml2Json, whose children are
     * again name-keyed. This section therefore keeps no ordered list of children, unlike the items
     * arrays of the main menu.
     */
    public static JSONObject MenusXml2Json(Element menus, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List els = menus.elements();
        jo.put("id", "Menus");
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element menu = (Element) iterator.next();
            String eqname = menu.attributeValue("name");
            jo.put(eqname, MenuXml2Json(menu, null));
        }
        return jo;
    }

    /**
     * Only Menu and Properties children of the main menu are read; other element names are
     * skipped. Menus are appended to items in document order.
     */
    public static JSONObject MainMenuXml2Json(Element mainMenu, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List els = mainMenu.elements();
        jo.put("id", "MainMenu");
        JSONArray ja = new JSONArray();
        // Unlike the nested menu converters, this level does not copy the main menu element's own
        // attributes, so the object holds only id, items and, when present, Properties.
        jo.put("items", ja);
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Menu".equals(eqname)) {
                ja.add(MainMenuMenuXml2Json(el, null));
            } else if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Converts one top-level menu of the main menu. Attributes are copied first and items is set
     * afterwards, so an attribute named items is replaced by the array. No qname is written at
     * this level.
     */
    public static JSONObject MainMenuMenuXml2Json(Element menu, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List attrs = menu.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray ja = new JSONArray();
        List els = menu.elements();
        jo.put("items", ja);
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            // Children keep document order in items. Each entry carries its own qname (MenuSub,
            // MenuItem or MenuSeperator) so readers can tell the kinds apart, and unrecognised
            // element names are dropped.
            if ("MenuSub".equals(eqname)) {
                ja.add(MainMenuMenuSubXml2Json(el, null));
            } else if ("MenuItem".equals(eqname)) {
                ja.add(MainMenuMenuItemXml2Json(el, null));
            } else if ("MenuSeperator".equals(eqname)) {
                ja.add(MenuSeperatorXml2Json(el));
            } else if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Recursive converter for submenus of the main menu; recursion depth follows XML nesting
     * depth. qname is set after the attributes, so it always reads MenuSub even if the element has
     * a qname attribute.
     */
    public static JSONObject MainMenuMenuSubXml2Json(Element menuSub, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        List attrs = menuSub.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray ja = new JSONArray();
        jo.put("items", ja);
        jo.put("qname","MenuSub");
        List els = menuSub.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();

            // A Properties child is merged onto the submenu object itself rather than added to
            // items.
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            } else if ("MenuSub".equals(eqname)) {
                ja.add(MainMenuMenuSubXml2Json(el, null));
            } else if ("MenuItem".equals(eqname)) {
                ja.add(MainMenuMenuItemXml2Json(el, null));
            } else if ("MenuSeperator".equals(eqname)) {
                ja.add(MenuSeperatorXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * Sets qname and then delegates to MenuItemXml2Json with the same object, so an item in the
     * main menu and an entry in MenuItems share one layout. The delegate sets qname to the same
     * value again before copying attributes.
     */
    public static JSONObject MainMenuMenuItemXml2Json(Element menuItem, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        jo.put("qname","MenuItem");
        return  MenuItemXml2Json(menuItem, jo);
    }

    /**
     * Builds a named menu as an object whose children are stored under their own name attribute;
     * for example, a MenuSub named Edit becomes key Edit. Two children with the same name keep
     * only the later one. MenuRefMenu children recurse into this method, so they are tagged qname
     * Menu rather than with their element name.
     */
    public static JSONObject MenuXml2Json(Element menu, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        // qname is written before the attributes, so an attribute called qname would replace it.
        jo.put("qname","Menu");
        List attrs = menu.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = menu.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            String attrName = el.attributeValue("name");
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            } else if ("MenuSub".equals(eqname)) {
                // The child's name attribute becomes its key on the parent object, next to the
                // parent's own attributes. A child named like one of those attributes overwrites
                // it, because children are handled after attributes.
                jo.put(attrName, MenuSubXml2Json(el));
            } else if ("MenuRefMenuItem".equals(eqname)) {
                jo.put(attrName, MenuRefMenuItemXml2Json(el));
            } else if ("MenuRefMenu".equals(eqname)) {
                jo.put(attrName, MenuXml2Json(el, null));
            } else if ("MenuSeperator".equals(eqname)) {
                jo.put(attrName, MenuSeperatorXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * Same name-keyed layout as MenuXml2Json, applied to nested submenus. It recurses for MenuSub
     * and hands MenuRefMenu back to MenuXml2Json. Unlike the main-menu variant, it takes no jo and
     * always starts from an empty object.
     */
    public static JSONObject MenuSubXml2Json(Element menuSub) {
        JSONObject jo = new JSONObject();
        jo.put("qname","MenuSub");
        List attrs = menuSub.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = menuSub.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            } else if ("MenuSub".equals(eqname)) {
                jo.put(el.attributeValue("name"), MenuSubXml2Json(el));
            } else if ("MenuRefMenuItem".equals(eqname)) {
                jo.put(el.attributeValue("name"), MenuRefMenuItemXml2Json(el));
            } else if ("MenuRefMenu".equals(eqname)) {
                jo.put(el.attributeValue("name"), MenuXml2Json(el, null));
            } else if ("MenuSeperator".equals(eqname)) {
                jo.put(el.attributeValue("name"), MenuSeperatorXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * A reference to a menu item carries only its attributes and its Properties; the item it
     * points to is not looked up or resolved here.
     */
    public static JSONObject MenuRefMenuItemXml2Json(Element menuRefMenuItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","MenuRefMenuItem");
        List attrs = menuRefMenuItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = menuRefMenuItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Separators get an object like any other entry, so they keep their slot in the main menu's
     * items array. In name-keyed menus they are stored under their name attribute.
     */
    public static JSONObject MenuSeperatorXml2Json(Element menuSeperator) {
        JSONObject jo = new JSONObject();
        jo.put("qname","MenuSeperator");
        List attrs = menuSeperator.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = menuSeperator.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Used by both the MenuItems section and the main menu tree. Attributes are copied after
     * qname, so an attribute named qname wins. Only a Properties child is read; any other child
     * elements are ignored.
     */
    public static JSONObject MenuItemXml2Json(Element menuItem, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        jo.put("qname","MenuItem");
        List attrs = menuItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = menuItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Copies the enum's attributes, folds in a Properties child, and turns every other child,
     * whatever its element name, into an EnumItems entry in document order.
     */
    public static JSONObject EnumXml2Json(Element enumXml, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        jo.put("qname","Enum");
        List attrs = enumXml.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = enumXml.elements();
        JSONArray jarray = new JSONArray();
        // EnumItems is put after the attributes, so the array replaces any same-named attribute.
        // It exists, empty, even for an enum with no items.
        jo.put("EnumItems",jarray);
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }else {
                jarray.add(dealEnumItem(el));
            }
        }
        return jo;
    }

    /**
     * Enum items are leaves: only their attributes and a Properties child are kept, and nested
     * elements are ignored.
     */
    public static JSONObject dealEnumItem(Element enumItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","EnumItem");
        List attrs = enumItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = enumItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Generic data type: attributes plus an optional Properties child. Unlike the String and
     * Component variants, a missing Properties here simply leaves no Properties key instead of
     * failing.
     */
    public static JSONObject DataTypeXml2Json(Element dataType, JSONObject jo) {
        if (jo == null) {
            // The capacity argument only sizes the backing map initially; the map still grows as
            // keys are added.
            jo = new JSONObject(0);
        }
        jo.put("qname","DataType");
        List attrs = dataType.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = dataType.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Component data types require a Properties child, because the looked-up element goes straight
     * to putCompactProperties, which reads its Property children without a null check.
     */
    public static JSONObject ComponentDataTypeXml2Json(Element componentDataType, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        jo.put("qname","DataType");
        List attrs = componentDataType.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        Element properties = (Element) componentDataType.selectSingleNode("Properties");
        putCompactProperties(properties, jo);
        // DataTypeArray is optional. When it is absent, no DataTypeArrayItems key is written at
        // all, so readers must tell a missing key apart from an empty array.
        Node dataTypeArray = componentDataType.selectSingleNode("DataTypeArray");
        if (dataTypeArray != null) {
            JSONArray jarray = new JSONArray();
            jo.put("DataTypeArrayItems",jarray);
            List els = ((Element) dataTypeArray).elements();
            for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
                Element el = (Element) iterator.next();
                String eqname = el.getName();
                if ("Properties".equals(eqname)) {
                    //DataTypeArray自身的属性不覆盖DataType的属性
                }else {
                    jarray.add(dealDataTypeArrayItem(el));
                }
            }
        }
        return jo;
    }

    /**
     * Array items keep only their attributes and their own Properties; other nested elements are
     * ignored.
     */
    public static JSONObject dealDataTypeArrayItem(Element dataTypeArrayItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","DataTypeArrayItem");
        List attrs = dataTypeArrayItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = dataTypeArrayItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * String data types require Properties, just as Component ones do, and may carry one
     * DataTypeRelation, stored as a nested object. selectSingleNode returns the first match, so
     * only the first relation is read.
     */
    public static JSONObject StringDataTypeXml2Json(Element stringDataType, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        jo.put("qname","DataType");
        List attrs = stringDataType.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        Element properties = (Element) stringDataType.selectSingleNode("Properties");
        putCompactProperties(properties, jo);
        Node dataTypeRelation = stringDataType.selectSingleNode("DataTypeRelation");
        if (dataTypeRelation != null) {
            jo.put("DataTypeRelation", dealDataTypeRelation((Element) dataTypeRelation));
        }
        return jo;
    }

    /**
     * The relation's own Properties are merged onto the relation object, unlike DataTypeArray,
     * whose Properties are skipped. Every other child becomes a DataTypeRelationItems entry in
     * document order.
     */
    public static JSONObject dealDataTypeRelation(Element dataTypeRelation) {
        JSONObject jo = new JSONObject();
        jo.put("qname","DataTypeRelation");
        List attrs = dataTypeRelation.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray jarray = new JSONArray();
        jo.put("DataTypeRelationItems",jarray);
        List els = dataTypeRelation.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }else {
                jarray.add(dealDataTypeRelationItem(el));
            }
        }
        return jo;
    }

    /**
     * Relation items are leaves holding attributes and Properties only.
     */
    public static JSONObject dealDataTypeRelationItem(Element dataTypeRelationItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","DataTypeRelationItem");
        List attrs = dataTypeRelationItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = dataTypeRelationItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Each table must contain Properties, TableFields, TableIndexes and TableFieldGroups; if one
     * is missing, the matching helper throws a NullPointerException. The three collections are put
     * after the attributes and Properties, so they replace any attribute of the same name.
     */
    public static JSONObject TableXml2Json(Element table, JSONObject jo) {
        if (jo == null) {
            jo = new JSONObject();
        }
        jo.put("qname","Table");
        List attrs = table.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        Element properties = (Element) table.selectSingleNode("Properties");
        putCompactProperties(properties, jo);
        Node tableFields = table.selectSingleNode("TableFields");
        // TableFields comes back as a bare array, while indexes and field groups come back as
        // objects with their own qname, id and attributes.
        jo.put("TableFields", TableFieldsXml2Json((Element) tableFields));
        Node tableIndexes = table.selectSingleNode("TableIndexes");
        jo.put("TableIndexes", TableIndexesXml2Json((Element) tableIndexes));
        Node tableFieldGroups = table.selectSingleNode("TableFieldGroups");
        jo.put("TableFieldGroups", TableFieldGroupsXml2Json((Element) tableFieldGroups));
        return jo;
    }

    /**
     * id is written after the attributes, so it stays TableFieldGroups even if the element has an
     * id attribute. Every child element, whatever its name, is converted as a field group.
     */
    private static JSONObject TableFieldGroupsXml2Json(Element tableFieldGroups) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableFieldGroups");
        List attrs = tableFieldGroups.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        jo.put("id", "TableFieldGroups");
        JSONArray jarray = new JSONArray();
        jo.put("FieldGroups", jarray);
        List els = tableFieldGroups.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element tableFieldGroup = (Element) iterator.next();
            jarray.add(TableFieldGroupXml2Json(tableFieldGroup));
        }
        return jo;
    }

    /**
     * Group members go into FieldGroupItems in document order, and the group's Properties child is
     * folded onto the group object.
     */
    private static JSONObject TableFieldGroupXml2Json(Element tableFieldGroup) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableFieldGroup");
        List attrs = tableFieldGroup.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray jarray = new JSONArray();
        jo.put("FieldGroupItems", jarray);
        List els = tableFieldGroup.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
            else{
                jarray.add(TableGroupItemXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * Group items are leaves holding attributes and Properties only.
     */
    private static JSONObject TableGroupItemXml2Json(Element tableGroupItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableGroupItem");
        List attrs = tableGroupItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = tableGroupItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Mirrors TableFieldGroupsXml2Json. id overrides any id attribute, and each child element
     * becomes an Indexes entry, keeping the index order of the XML.
     */
    private static JSONObject TableIndexesXml2Json(Element tableIndexes) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableIndexes");
        List attrs = tableIndexes.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        jo.put("id", "TableIndexes");
        JSONArray jarray = new JSONArray();
        jo.put("Indexes", jarray);
        List els = tableIndexes.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element tableIndex = (Element) iterator.next();
            jarray.add(TableIndexXml2Json(tableIndex));
        }
        return jo;
    }

    /**
     * Index entries keep document order in IndexItems, so their sequence matches the XML. The
     * index's own Properties child is folded onto the index object instead.
     */
    private static JSONObject TableIndexXml2Json(Element tableIndex) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableIndex");
        List attrs = tableIndex.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray jarray = new JSONArray();
        jo.put("IndexItems",jarray);
        List els = tableIndex.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
            else{
                jarray.add(TableIndexItemXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * Index items are leaves holding attributes and Properties only.
     */
    private static JSONObject TableIndexItemXml2Json(Element tableIndexItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableIndexItem");
        List attrs = tableIndexItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = tableIndexItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    private static JSONArray TableFieldsXml2Json(Element tableFields) {
        //无需用id标识，直接返回jsonarray,外面调用时需要另行赋值
        JSONArray jarray = new JSONArray();
        // Every child element is converted as a field, in document order; an empty TableFields
        // yields an empty array.
        List els = tableFields.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            jarray.add(TableFieldXml2Json(el));
        }
        return jarray;
    }

    /**
     * Fields keep their attributes and Properties; other nested elements are ignored.
     */
    private static JSONObject TableFieldXml2Json(Element tableField) {
        JSONObject jo = new JSONObject();
        jo.put("qname","TableField");
        List attrs = tableField.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = tableField.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putCompactProperties(el, jo);
            }
        }
        return jo;
    }

    /**
     * Turns a Properties element into a map keyed by each Property's Name text. For example, a
     * Property with Name Width and Value 80 becomes Width mapped to an object holding V "80" plus
     * that Property's attributes. Only children named Property are read. Each call replaces the
     * owner's Properties key, so with two Properties children only the last survives, and a
     * duplicate Name keeps the later Property. Name and Value children are required.
     */
    private static void putCompactProperties(Element properties, JSONObject jo) {
        List pros = properties.elements("Property");
        JSONObject prosObject = new JSONObject();
        jo.put("Properties", prosObject);
        for (Iterator iterator = pros.iterator(); iterator.hasNext(); ) {
            Element property = (Element) iterator.next();
            JSONObject pro = new JSONObject();
            List attrs = property.attributes();
            for (Iterator iteratorPropery = attrs.iterator(); iteratorPropery.hasNext(); ) {
                Attribute attribute = (Attribute) iteratorPropery.next();
                pro.put(attribute.getName(), attribute.getStringValue());
            }
            // V is put after the attributes, so it replaces any attribute named V. getStringValue
            // returns the element's full text content, including text inside nested elements.
            pro.put("V", property.selectSingleNode("Value").getStringValue());
            prosObject.put(property.selectSingleNode("Name").getStringValue(), pro);
        }
    }

    /**
     * Separate public entry for a form element; GOTXml2Json does not reach it. It requires
     * Properties, FormDataSources and FormDesign children, and stores property text under Value
     * through putProperties rather than the V used on the GOT side. Passing a jo merges the form
     * into it.
     */
    public static JSONObject FormXml2Json(Element form,JSONObject jo){
        if(jo==null){
            jo = new JSONObject();
        }
        jo.put("qname","Form");
        List attrs = form.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        Element properties = (Element) form.selectSingleNode("Properties");
        putProperties(properties, jo);
        Node formDataSources =form.selectSingleNode("FormDataSources");
        jo.put("FormDataSources",FormDataSourcesXml2Json((Element)formDataSources));
        Node formDesign =form.selectSingleNode("FormDesign");
        jo.put("FormDesign",FormDesignXml2Json((Element)formDesign));
        return jo;
    }

    /**
     * At this level a Properties child is recognised and folded onto the collection object. Every
     * other child becomes a data source in document order, and id is set after the attributes, so
     * it wins over an id attribute.
     */
    private static JSONObject FormDataSourcesXml2Json(Element formDataSources) {
        JSONObject jo = new JSONObject();
        jo.put("qname","FormDataSources");
        List attrs = formDataSources.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        jo.put("id", "FormDataSources");
        JSONArray jarray = new JSONArray();
        jo.put("DataSources", jarray);
        List els = formDataSources.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putProperties(el, jo);
            }
            else{
                jarray.add(FormDataSourceXml2Json(el));
            }
        }
        return jo;
    }
    /**
     * Each data source must have Properties, FormDataSourceFields, FormDataSourceFieldGroups and
     * FormDataSourceRelation children, because each one is dereferenced without a null check. All
     * three collections are written as arrays, which are empty when their section has no entries.
     */
    private static JSONObject FormDataSourceXml2Json(Element formDataSource) {
        JSONObject jo = new JSONObject();
        jo.put("qname","FormDataSource");
        List attrs = formDataSource.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        Element properties = (Element) formDataSource.selectSingleNode("Properties");
        putProperties(properties, jo);
        Element  formDataSourceFields = (Element) formDataSource.selectSingleNode("FormDataSourceFields");
        JSONArray jarray = new JSONArray();
        jo.put("FormDataSourceFields", jarray);
        List els = formDataSourceFields.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                //区段自身的属性不是字段，也不覆盖数据源的属性
            }
            else{
                jarray.add(FormDataSourceFieldXml2Json(el));
            }
        }

        // Field groups and relations share FormDataSourceItemXml2Json, which records each
        // element's name as its qname, so different element kinds in these sections stay
        // distinguishable.
        Element  formDataSourceFieldGroups = (Element) formDataSource.selectSingleNode("FormDataSourceFieldGroups");
        JSONArray jaFieldGroup = new JSONArray();
        jo.put("FormDataSourceFieldGroups", jaFieldGroup);
        List elsFieldGroup = formDataSourceFieldGroups.elements();
        for (Iterator iterator = elsFieldGroup.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                //区段自身的属性不是字段组，也不覆盖数据源的属性
            }
            else{
                jaFieldGroup.add(FormDataSourceItemXml2Json(el));
            }
        }

        // Relations use the same generic item conversion as field groups, so nested relation
        // children are kept in their Items arrays.
        Element  formDataSourceRelation = (Element) formDataSource.selectSingleNode("FormDataSourceRelation");
        JSONArray jaRelation = new JSONArray();
        jo.put("FormDataSourceRelation", jaRelation);
        List elsRealtion = formDataSourceRelation.elements();
        for (Iterator iterator = elsRealtion.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                //区段自身的属性不是关系项，也不覆盖数据源的属性
            }
            else{
                jaRelation.add(FormDataSourceItemXml2Json(el));
            }
        }

        return jo;
    }

    /**
     * Fields carry attributes and Properties only; other nested elements are ignored.
     */
    private static JSONObject FormDataSourceFieldXml2Json(Element formDataSourceField) {
        JSONObject jo = new JSONObject();
        jo.put("qname","FormDataSourceField");
        List attrs = formDataSourceField.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        List els = formDataSourceField.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putProperties(el, jo);
            }
        }
        return jo;
    }

    //字段组、关系项：qname为节点名，自身的属性，其下的子节点（如组中的字段）依次放在Items中
    private static JSONObject FormDataSourceItemXml2Json(Element formDataSourceItem) {
        JSONObject jo = new JSONObject();
        // Taking qname from the element name lets one method serve groups, relations and their
        // nested children at any depth. Attributes are copied afterwards, so an attribute named
        // qname would replace it.
        jo.put("qname",formDataSourceItem.getName());
        List attrs = formDataSourceItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray jarray = new JSONArray();
        jo.put("Items", jarray);
        List els = formDataSourceItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putProperties(el, jo);
            }
            else{
                // Recurses for every non-Properties child, so nesting is kept at any depth and
                // stack depth grows with XML depth.
                jarray.add(FormDataSourceItemXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * qname and id are both fixed to Design. id is set after the attributes, so it wins over an id
     * attribute, but qname is set first, so an attribute named qname would replace it.
     */
    private static JSONObject FormDesignXml2Json(Element formDesign) {
        JSONObject jo = new JSONObject();
        jo.put("qname","Design");
        List attrs = formDesign.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        jo.put("id", "Design");
        JSONArray jarray = new JSONArray();
        // Top-level controls of the design go into the FormItem array in document order; a
        // Properties child is folded onto the design object instead.
        jo.put("FormItem", jarray);
        List els = formDesign.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putProperties(el, jo);
            }
            else{
                jarray.add(FormItemXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * Every child other than Properties is treated as a nested form item and recursed into, so the
     * control tree keeps its shape and order. The child's element name is not recorded, only its
     * attributes and the fixed qname FormItem.
     */
    private static JSONObject FormItemXml2Json(Element formItem) {
        JSONObject jo = new JSONObject();
        jo.put("qname","FormItem");
        List attrs = formItem.attributes();
        for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
            Attribute attribute = (Attribute) iterator.next();
            jo.put(attribute.getName(), attribute.getStringValue());
        }
        JSONArray jarray = new JSONArray();
        jo.put("FormItem", jarray);
        List els = formItem.elements();
        for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
            Element el = (Element) iterator.next();
            String eqname = el.getName();
            if ("Properties".equals(eqname)) {
                putProperties(el, jo);
            }
            else{
                jarray.add(FormItemXml2Json(el));
            }
        }
        return jo;
    }

    /**
     * Same conversion as putCompactProperties, except that the text goes under Value instead of V.
     * A Property attribute named Value is therefore replaced. Name and Value children are
     * required, and the last Properties element or duplicate Name wins.
     */
    private static void putProperties(Element properties, JSONObject jo) {
        List pros = properties.elements("Property");
        JSONObject prosObject = new JSONObject();
        jo.put("Properties", prosObject);
        for (Iterator iterator = pros.iterator(); iterator.hasNext(); ) {
            Element property = (Element) iterator.next();
            JSONObject pro = new JSONObject();
            List attrs = property.attributes();
            for (Iterator iteratorPropery = attrs.iterator(); iteratorPropery.hasNext(); ) {
                Attribute attribute = (Attribute) iteratorPropery.next();
                pro.put(attribute.getName(), attribute.getStringValue());
            }
            pro.put("Value", property.selectSingleNode("Value").getStringValue());
            prosObject.put(property.selectSingleNode("Name").getStringValue(), pro);
        }
    }
}
