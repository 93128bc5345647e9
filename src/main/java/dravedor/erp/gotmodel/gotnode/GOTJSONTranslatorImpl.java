/*
 * Converts model entities to JSON by parsing each entity's stored XML with dom4j and passing the
 * root element to the matching GOTXML2Json converter. Each public translator overload wraps a
 * private helper that returns a JSONObject, then serializes it with toJSONString. The no-argument
 * translator puts enums, data types and tables into a DataDictionary object, then adds menu items,
 * menus and the assembled main menu beside it. translatorMainMenu orders all menus through
 * sortMenus and filters them by solution. It then forces each menu's Visible property and replaces
 * every MenuRefMenuItem reference with a copy of the referenced menu item's XML before converting.
 * XML parse failures surface as ERPException.
 */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTXML2Json;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GOTJSONTranslatorImpl implements GOTJSONTranslator {

    private static Logger logger = Logger.getLogger(GOTJSONTranslatorImpl.class);

    /**
     * File name looked up by sortMenus inside whichever resource directory it selects; its menuId
     * entries give the menu display order.
     */
    private static final String mainMenuFileName = "MainMenu.xml";

    @Override
    public String translator() {
        // The true flag makes fastjson keep insertion order, so the "id" marker comes first and
        // entities follow in the order the manager returns them.
        JSONObject jsonDataDictionary = new JSONObject(true);

        GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
        // Enum集
        JSONObject jsonEnums = new JSONObject(true);
        jsonEnums.put("id", "Enums");
        Collection<GOT_Enum> enumList = manager.getEntitys(GOT_Enum.class);
        for (GOT_Enum entity : enumList) {
            // Entries are keyed by entity name, so a later entity with the same name replaces an
            // earlier one in this object.
            jsonEnums.put(entity.getName(), enumToJson(entity));
        }
        jsonDataDictionary.put("Enums", jsonEnums);
        // DataType集
        JSONObject jsonDataTypes = new JSONObject(true);
        jsonDataTypes.put("id", "DataTypes");
        Collection<GOT_DataType> dataTypes = manager.getEntitys(GOT_DataType.class);
        for (GOT_DataType dataType : dataTypes) {
            jsonDataTypes.put(dataType.getName(), dataTypeToJson(dataType));
        }
        jsonDataDictionary.put("DataTypes", jsonDataTypes);
        // Table集
        JSONObject jsonTables = new JSONObject(true);
        jsonTables.put("id", "Tables");
        Collection<GOT_Table> tables = manager.getEntitys(GOT_Table.class);
        for (GOT_Table table : tables) {
            jsonTables.put(table.getName(), tableToJson(table));
        }
        jsonDataDictionary.put("Tables", jsonTables);

        // MenuItem集
        JSONObject jsonMenuItems = new JSONObject(true);
        jsonMenuItems.put("id", "MenuItems");
        Collection<GOT_MenuItem> menuItems = manager.getEntitys(GOT_MenuItem.class);
        for (GOT_MenuItem menuItem : menuItems) {
            jsonMenuItems.put(menuItem.getName(), menuItemToJson(menuItem));
        }

        JSONObject jsonMenus = new JSONObject(true);
        jsonMenus.put("id", "Menus");
        Collection<GOT_Menu> menus = manager.getEntitys(GOT_Menu.class);
        for (GOT_Menu menu : menus) {
            jsonMenus.put(menu.getName(), menuToJson(menu));
        }

        // A null solution name turns off solution filtering, and sortMenus then picks the order
        // file from the current layer.
        JSONObject jsonMainMenu = translatorMainMenu(null);

        // Menu items, menus and the main menu sit at the top level next to DataDictionary, not
        // inside it.
        JSONObject jsonGOT = new JSONObject(true);
        jsonGOT.put("DataDictionary", jsonDataDictionary);
        jsonGOT.put("MenuItems", jsonMenuItems);
        jsonGOT.put("Menus", jsonMenus);
        jsonGOT.put("MainMenu", jsonMainMenu);

        return jsonGOT.toJSONString();
    }

    @Override
    public String translator(GOT_Enum entity) {
        return enumToJson(entity).toJSONString();
    }

    private JSONObject enumToJson(GOT_Enum entity) {
        try {
            // The XML is parsed again on every call; a DocumentException is wrapped in an
            // ERPException carrying the cause.
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            return GOTXML2Json.EnumXml2Json(element, null);
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Enum XML转换JSON错误", e);
        }
    }

    @Override
    public String translator(GOT_DataType entity) {
        return dataTypeToJson(entity).toJSONString();
    }

    private JSONObject dataTypeToJson(GOT_DataType entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity;
            // The converter is chosen by the subclass's DravedorDataType: TypeString and
            // TypeComponent have their own converters, and every other kind uses the generic one.
            if (entity.getDravedorDataType() == DravedorDataType.TypeString) {
                jsonEntity = GOTXML2Json.StringDataTypeXml2Json(element, null);
            } else if (entity.getDravedorDataType() == DravedorDataType.TypeComponent) {
                jsonEntity = GOTXML2Json.ComponentDataTypeXml2Json(element, null);
            } else {
                jsonEntity = GOTXML2Json.DataTypeXml2Json(element, null);
            }
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "DataType XML转换JSON错误", e);
        }
    }

    @Override
    public String translator(GOT_Table entity) {
        return tableToJson(entity).toJSONString();
    }

    private JSONObject tableToJson(GOT_Table entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            return GOTXML2Json.TableXml2Json(element, null);
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Table XML转换JSON错误", e);
        }
    }

    @Override
    public String translator(GOT_Form entity) {
        return formToJson(entity).toJSONString();
    }

    private JSONObject formToJson(GOT_Form entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            return GOTXML2Json.FormXml2Json(element, null);
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Form XML转换JSON错误", e);
        }
    }

    @Override
    public String translator(GOT_MenuItem entity) {
        return menuItemToJson(entity).toJSONString();
    }

    private JSONObject menuItemToJson(GOT_MenuItem entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity = GOTXML2Json.MenuItemXml2Json(element, null);

            // The converter output must contain Properties.Label. Its "V" value is overwritten
            // with getLabel(), so the JSON shows the entity's label rather than the raw XML value.
            JSONObject propertiesJson = jsonEntity.getJSONObject("Properties");
            propertiesJson.getJSONObject("Label")
                    .put("V", entity.getLabel());
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误", e);
        }
    }

    @Override
    public String translator(GOT_Menu entity) {
        return menuToJson(entity).toJSONString();
    }

    private JSONObject menuToJson(GOT_Menu entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            return GOTXML2Json.MenuXml2Json(element, null);
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Menu XML转换JSON错误", e);
        }
    }

    @Override
    public String translatorSolutionMainMenu(String solutionName) {
        return translatorMainMenu(solutionName).toJSONString();
    }

    protected JSONObject translatorMainMenu(String solutionName) {
        // Synthetic root named MainMenu; each selected menu's root element is appended to it as a
        // child.
        Element mainMenu = DocumentHelper.createElement("Menu");
        mainMenu.addAttribute("name", "MainMenu");
        try {
            // sortMenus reorders this list in place before the loop reads it.
            List<GOT_Menu> menus = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Menu.class);

            try {
                // An ordering failure is only logged at debug level, and the loop then uses
                // whatever order the list has.
                sortMenus(solutionName, menus);
            } catch (Exception e) {
                logger.debug("菜单排序错误", e);
            }

            for (GOT_Menu menuEntity : menus) {

                //只加载当前解决方案的菜单
                if (StringUtils.isNotBlank(solutionName)) {
                    LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
                    if (gotEntityManager.isSolutionEntityId(menuEntity.getId())) {
                        if ("app".equals(menuEntity.getCreatedLayer())
                                || "ext".equals(menuEntity.getCreatedLayer())) {
                            // The owning solution is the id up to its last dot, so
                            // "sales.OrderMenu" belongs to "sales". Solution entity ids must
                            // therefore contain a dot, because lastIndexOf returning -1 would make
                            // substring throw.
                            String entitySolutionName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
                            if (!solutionName.equals(entitySolutionName)) {
                                continue;
                            }
                        } else if ("plg".equals(menuEntity.getCreatedLayer())) {
                            // For plg menus the id prefix is a plugin name, and the menu is kept
                            // only when that plugin's solution is the requested one.
                            String solutionPluginName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
                            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                            if (!solutionPluginDefinition.getSolutionName().equals(solutionName)){
                                continue;
                            }
                        } else {
                            // A solution menu from any other created layer aborts the whole main
                            // menu build.
                            throw new ERPException(ERPExceptionType.ERROR, String.format("此情况暂不支持，菜单%s创建层错误", menuEntity.getId()));
                        }
                    } else {
                        // A menu that is not a solution entity is kept only when the requested
                        // solution is the framework's objects solution.
                        if (!solutionName.equals(FrameworkEnvironment.getObjectsSolutionName())) {
                            continue;
                        }
                    }
                }

                Element menu = DocumentHelper.parseText(menuEntity.getEntityXml()).getRootElement();
                //修改Visible属性
                Element visibleProperty = GOTHelper.getProperty(menu, "Visible");
                if (visibleProperty == null) {
                    visibleProperty = menu.element("Properties").addElement("Property");
                    visibleProperty.addElement("Name").addText("Visible");
                    visibleProperty.addElement("Value");
                }
                // The entity's isVisible flag always overrides whatever Visible value the XML
                // held.
                visibleProperty.element("Value").setText(Boolean.toString(menuEntity.isVisible()));

                mainMenu.add(menu);
            }
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MainMenu节点构建异常", e);
        }

        //拟合MenuItem
        try {
            //获取拟合的节点
            String xpath = "*//MenuRefMenuItem";
            List<Element> items = mainMenu.selectNodes(xpath);

            for (Element item : items) {
                //得到引用实体的ID
                Element menuItemProperty = getProperty(item, "MenuItem");
                // References without a MenuItem property or a refentityid are skipped here, but
                // the second loop still removes them.
                String menuitemId = menuItemProperty == null ? null : menuItemProperty.attributeValue("refentityid");
                if (menuitemId == null) {
                    continue;
                }

                GOT_MenuItem menuItemEntity = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuitemId);
                // A dangling reference fails with a NullPointerException whose message names the
                // missing id.
                Objects.requireNonNull(menuItemEntity, String.format("MenuItem【id='%s'】实体不存在", menuitemId));

                Element menuitem = DocumentHelper.parseText(menuItemEntity.getEntityXml()).getRootElement();

                //在MenuItem上添加属性idInMenu，记录其在Menu中的引用节点ID
                menuitem.addAttribute("idInMenu", item.attributeValue("id"));
                //添加显示或隐藏属性
                Element visibleProperty = menuitem.element("Properties").addElement("Property");
                visibleProperty.addElement("Name").addText("Visible");
                visibleProperty.addElement("Value").addText(getPropertyValue(item, "Visible"));

                //根据MenuItem的Label是否为空来确定是否修改Label名称
                Element pRLabel = getProperty(item, "Label");
                Element pLabel = getProperty(menuitem, "Label");
                // Label precedence: a non-empty label on the reference wins. Otherwise an empty
                // label in the item XML is filled from getLabel(). For example, a reference label
                // "" with an item label "Orders" keeps "Orders".
                if (!pRLabel.elementText("Value").equals("")) {
                    pLabel.element("Value").setText(pRLabel.elementText("Value"));
                } else if (pLabel.elementText("Value").equals("")) {
                    pLabel.element("Value").setText(menuItemEntity.getLabel());
                }

                //在MainMenu中使用镜像MenuItem替换掉当前Item
                Element parent = item.getParent();
                // dom4j's elements() list writes through to the parent, so add(i, ...) places the
                // copy directly before the reference; the loop stops at the first match.
                List list = parent.elements();
                for (int i = 0; i < list.size(); i++) {
                    Element child = (Element) list.get(i);
                    if (child.equals(item)) {
                        list.add(i, menuitem);
                        break;
                    }
                }
            }
            //删除MainMenu的所有MenuRefMenuItem
            for (Element item : items) {
                item.getParent().remove(item);
            }
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MainMenu拟合MenuItem异常", e);
        }

        // Only MenuItem copies remain in the tree at this point, so the converter sees no
        // reference nodes.
        return GOTXML2Json.MainMenuXml2Json(mainMenu, null);
    }

    /**
     * Picks the MainMenu.xml to read. With a solution name it uses the extension directory if an
     * extension exists, otherwise the solution directory, otherwise the "ent" layer. In that path
     * the file's existence is not checked before choosing; a missing file just yields no order
     * list.
     */
    protected void sortMenus(String solutionName, List<GOT_Menu> menus){
        File mainMenuConfigXml = null;

        if (StringUtils.isNotBlank(solutionName)) {
            SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            if (extensionDefinitionManager.solutionExtensionExists(solutionName)) {
                SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
                mainMenuConfigXml = new File(extensionDefinition.getExtensionResourceDir(), mainMenuFileName);
            } else {
                SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
                if (solutionDefinitionManager.solutionExists(solutionName)) {
                    SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
                    mainMenuConfigXml = new File(solutionDefinition.getSolutionResourceDir(), mainMenuFileName);
                } else {
                    LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
                }
            }
        } else {
            LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
            // In the "app" layer the solution directory is used only when exactly one solution
            // exists. If the file is absent, the "ent" layer directory is used instead.
            if ("app".equals(definationManager.getCurrentLayer().getLayerName())) {
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                if (solutionDefinitions.size() == 1) {
                    mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), mainMenuFileName);
                }
                if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
                }
            } else if ("plg".equals(definationManager.getCurrentLayer().getLayerName())) {
                // In the "plg" layer with exactly one solution, the plugin directory is tried when
                // that solution has exactly one plugin, then the solution directory, then the
                // "ent" layer.
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                if (solutionDefinitions.size() == 1) {
                    List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionDefinitions.get(0).getSolutionName());
                    if (solutionPlugins.size() == 1) {
                        mainMenuConfigXml = new File(solutionPlugins.get(0).getPluginResourceDir(), mainMenuFileName);
                    }
                    if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                        mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), mainMenuFileName);
                    }
                }
                if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
                }
            } else if ("ext".equals(definationManager.getCurrentLayer().getLayerName())) {
                // In the "ext" layer the extension directory is tried, then the solution
                // directory, then the "ent" layer.
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                if (solutionDefinitions.size() == 1) {
                    SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionDefinitions.get(0).getSolutionName());
                    if (solutionExtension != null) {
                        mainMenuConfigXml = new File(solutionExtension.getExtensionResourceDir(), mainMenuFileName);
                    }
                    if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                        mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), mainMenuFileName);
                    }
                }
                if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
                }
            } else {
                // Any other layer reads only its own resource directory, with no fallback.
                LayerDefination layerDefination = definationManager.getCurrentLayer();
                mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
            }
        }

        // Holds menu ids as trimmed text, in document order; a menu's position in this list is its
        // rank.
        List menuOrders = new ArrayList();
        if (mainMenuConfigXml != null && mainMenuConfigXml.exists()) {
            Element mainMenuConfigurationElement = FileUtils.readFileToDocument(mainMenuConfigXml).getRootElement();
            // Reads property elements named menuId under the root's menu-configuration children.
            List menuIdPropertys = mainMenuConfigurationElement.selectNodes("./menu-configuration/property[@name='menuId']");
            for (Iterator iter = menuIdPropertys.iterator(); iter.hasNext();) {
                Element menuIdProperty = (Element) iter.next();
                menuOrders.add(menuIdProperty.getTextTrim());
            }
        }
        // Menus whose id is listed come first, by list position; unlisted menus follow, ordered by
        // name. For example, with order [s.M2, s.M1] and unlisted menus named Zeta and Alpha, the
        // result is s.M2, s.M1, Alpha, Zeta.
        Collections.sort(menus, new Comparator<GOT_Menu>() {
            @Override
            public int compare(GOT_Menu o1, GOT_Menu o2) {
                int o1Index = menuOrders.indexOf(o1.getId());
                int o2Index = menuOrders.indexOf(o2.getId());
                if (o1Index == -1 && o2Index == -1) {
                    if (o1.getName().equals(o2.getName()))
                        return 0;
                    else
                        return o1.getName().compareTo(o2.getName());

                } else {
                    if (o1Index == -1)
                        return 1;
                    else if (o2Index == -1)
                        return -1;
                    else
                        return o1Index - o2Index;
                }
            }
        });
    }

    /**
     * Returns null when the property is absent, otherwise the text of its Value child.
     */
    private static String getPropertyValue(Element element, String propertyName) {
        Element property = getProperty(element, propertyName);
        if (property == null) {
            return null;
        }
        return property.elementText("Value");
    }

    private static Element getProperty(Element element, String propertyName) {
        if (element == null || propertyName == null) {
            return null;
        }

        // Matches a direct Properties child, then the first Property whose Name text equals the
        // given name; callers here pass fixed literals.
        String xpath = String.format("Properties/Property[Name='%s']", propertyName);
        return (Element) element.selectSingleNode(xpath);
    }
}
