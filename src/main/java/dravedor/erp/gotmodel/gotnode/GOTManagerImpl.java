/*
 * Loads every GOT entity from the XML files in the aggregated model directory, keeps them in one
 * map keyed by id, and answers lookups by id, type and name. initialize, reInitializeGlobal,
 * reInitializeSolution and reInitializeForm each build a complete new map and then assign it to
 * the volatile field, so readers never see a half-filled map; all four are synchronized against
 * each other. readEntity turns one file into an entity through the type-specific readers and
 * records the layers it was created and modified in. After a full or solution reload, putRelations
 * rebuilds the 1:N relations from table fields whose DataType chain carries a relation and
 * publishes them to the global cache.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAggregator;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 从聚合后的各层got目录（临时目录aggregation/got）加载GOT实体的管理器：
 * 上层的实体文件在聚合时覆盖下层的同名文件；实体的创建层为含有该文件的最下层，修改层为最上层
 */
public class GOTManagerImpl implements GOTManager {

    private static Logger log = Logger.getLogger(GOTManagerImpl.class);

    /**
     * The map is replaced as a whole and never changed after assignment, so lookups iterate it
     * without locking; the LinkedHashMap keeps load order, which decides which entity a name
     * lookup returns first.
     */
    private volatile Map<String, GOT_Entity> entities = new LinkedHashMap<>();

    @Override
    public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
        // Builds a fresh list on each call, so callers may change it; an entity is included when
        // it is an instance of the class, so asking for GOT_DataType also returns its component
        // and basic subclasses.
        List<T> list = new ArrayList<>();
        for (GOT_Entity entity : entities.values()) {
            if (entityClass.isInstance(entity)) {
                list.add(entityClass.cast(entity));
            }
        }
        return list;
    }

    @Override
    public GOT_Entity getEntity(String id) {
        // A null id returns null without consulting the map.
        return id == null ? null : entities.get(id);
    }

    /**
     * 名称可以是实体名称，解决方案实体也可以是“<解决方案或插件名称>.<实体名称>”
     */
    @Override
    public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String name) {
        // Returns the first match in load order; each entity is checked against both its short
        // name and the qualified name from getFullName.
        for (T entity : getEntitys(entityClass)) {
            if (entity.getName().equals(name) || getFullName(entity).equals(name)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public GOT_Entity getEntityByName(EntityType entityType, String name) {
        // Matches names the same way as the class-based overload, but filters on the declared
        // entity type instead of the Java class.
        for (GOT_Entity entity : entities.values()) {
            if (entity.getEntityType() == entityType && (entity.getName().equals(name) || getFullName(entity).equals(name))) {
                return entity;
            }
        }
        return null;
    }

    private static String getFullName(GOT_Entity entity) {
        // Keeps the id prefix up to and including the last dot and appends the name: id "Sales.T1"
        // with name "Customer" gives "Sales.Customer", and "A.B.T1" gives "A.B.Customer"; an id
        // without a dot gives just the name.
        String id = entity.getId();
        return id.contains(".") ? id.substring(0, id.lastIndexOf(".") + 1) + entity.getName() : entity.getName();
    }

    private <T extends GOT_Entity> T getEntity(Class<T> entityClass, String id) {
        // getEntity returns null for an unknown id, and isInstance(null) is false, so a missing id
        // and an entity of another type both yield null.
        GOT_Entity entity = getEntity(id);
        return entityClass.isInstance(entity) ? entityClass.cast(entity) : null;
    }

    @Override
    public GOT_Table getTable(String id) {
        return getEntity(GOT_Table.class, id);
    }

    @Override
    public GOT_DataType getDataType(String id) {
        return getEntity(GOT_DataType.class, id);
    }

    @Override
    public GOT_Form getForm(String id) {
        return getEntity(GOT_Form.class, id);
    }

    @Override
    public GOT_Report getReport(String id) {
        return getEntity(GOT_Report.class, id);
    }

    @Override
    public GOT_Menu getMenu(String id) {
        return getEntity(GOT_Menu.class, id);
    }

    @Override
    public GOT_MenuItem getMenuItem(String id) {
        return getEntity(GOT_MenuItem.class, id);
    }

    @Override
    public byte[] getGOTJSONByte() {
        // Serializes the whole model through the translator on every call and encodes the result
        // as UTF-8.
        return ObjectContainer.getInstance(GOTJSONTranslator.class).translator().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void initialize() {
        long timeMillis = System.currentTimeMillis();
        File gotDir = new File(getAggregationDir(), "got");
        log.info("加载GOT模型：" + gotDir.getAbsolutePath());
        // The new map is assigned before putRelations runs, because putRelations reads tables and
        // DataTypes through this.entities.
        this.entities = loadEntities();
        putRelations();
        log.info(String.format("GOT模型加载完成，实体%s个，耗时%sms", entities.size(), System.currentTimeMillis() - timeMillis));
    }

    @Override
    public synchronized void reInitializeGlobal() {
        // The layers are merged into the aggregation directory first, because initialize reads
        // only from there.
        ObjectContainer.getInstance(LayerAggregator.class).aggregateLayers(getAggregationDir().getPath());
        initialize();
    }

    /**
     * 重新聚合各层后只替换该解决方案（及其插件、扩展）的实体
     */
    @Override
    public synchronized void reInitializeSolution(String solutionName) {
        ObjectContainer.getInstance(LayerAggregator.class).aggregateLayers(getAggregationDir().getPath());
        // Holds every entity from the new aggregation, but only the ones hosted by solutionName
        // are taken from it; if loading throws, for example on a duplicate id, the current map is
        // left untouched.
        Map<String, GOT_Entity> loaded = loadEntities();
        Map<String, GOT_Entity> reloaded = new LinkedHashMap<>();
        // Keeps every current entity the solution does not host, in its existing order; the
        // solution's old entities are dropped here, so any removed from its files disappear.
        for (GOT_Entity entity : entities.values()) {
            if (!isHostedBy(entity.getId(), solutionName)) {
                reloaded.put(entity.getId(), entity);
            }
        }
        // Adds the solution's freshly loaded entities after the kept ones; entities of other
        // solutions that changed on disk are not picked up until their own reload.
        for (GOT_Entity entity : loaded.values()) {
            if (isHostedBy(entity.getId(), solutionName)) {
                reloaded.put(entity.getId(), entity);
            }
        }
        this.entities = reloaded;
        putRelations();
        log.info(String.format("解决方案%s的GOT实体重新加载完成", solutionName));
    }

    private static boolean isHostedBy(String entityId, String solutionName) {
        // An entity belongs to the solution only when the layered entity manager treats its id as
        // a solution id and names solutionName as the hosting solution; solutionName must not be
        // null, because equals is called on it.
        LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
        return entityManager.isSolutionEntityId(entityId) && solutionName.equals(entityManager.getEntityHostingSolution(entityId));
    }

    /**
     * 从各层重新聚合Form文件后重新加载该Form
     */
    @Override
    public synchronized void reInitializeForm(String formId) {
        // The form must already be loaded, because its name is used to find the file to re-read.
        GOT_Form form = getForm(formId);
        if (form == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("Form【id=%s】不存在", formId));
        }
        // Only this form is aggregated again before its file is read from got/forms in the
        // aggregation directory.
        ObjectContainer.getInstance(LayerAggregator.class).reAggregateLayers(getAggregationDir().getPath(), formId);
        String fileName = form.getName() + ".xml";
        GOT_Entity entity = readEntity(EntityType.Form, new File(getAggregationDir(), "got/forms/" + fileName), getLayers());
        // Works on a copy and assigns it at the end, so concurrent readers see either the old map
        // or the new one; removing formId first leaves no stale entry if the re-read file carries
        // a different id.
        Map<String, GOT_Entity> reloaded = new LinkedHashMap<>(entities);
        reloaded.remove(formId);
        reloaded.put(entity.getId(), entity);
        this.entities = reloaded;
    }

    private static File getAggregationDir() {
        return new File(FrameworkEnvironment.getTmpDir(), "aggregation");
    }

    //从最下层到最上层的层定义
    private static List<LayerDefination> getLayers() {
        // Follows upper-layer links from the root layer; the chain ends at a layer with no upper
        // layer or whose upper layer is the marker name. readEntity depends on this bottom-first
        // order to tell the created layer from the modified one.
        LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
        List<LayerDefination> layers = new ArrayList<>();
        LayerDefination layer = manager.getRootLayer();
        while (layer != null) {
            layers.add(layer);
            if (layer.getUpperLayer() == null || "Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
                break;
            }
            layer = manager.getLayer(layer.getUpperLayer());
        }
        return layers;
    }

    private static Map<String, GOT_Entity> loadEntities() {
        List<LayerDefination> layers = getLayers();
        // Entity types are read in EntityType declaration order, and the files of each type in the
        // order findEntityFiles returns them; ids must be unique across all types, or loading
        // stops with an error naming both entities.
        Map<String, GOT_Entity> loaded = new LinkedHashMap<>();
        for (EntityType entityType : EntityType.values()) {
            for (File file : LayerDefination.findEntityFiles(getAggregationDir().getPath(), entityType).values()) {
                GOT_Entity entity = readEntity(entityType, file, layers);
                GOT_Entity existing = loaded.put(entity.getId(), entity);
                if (existing != null) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("实体ID【%s】重复：%s、%s", entity.getId(), existing.getName(), entity.getName()));
                }
            }
        }
        return loaded;
    }

    private static GOT_Entity readEntity(EntityType entityType, File file, List<LayerDefination> layers) {
        // The root element name must equal the EntityType constant name, so a Form file needs a
        // Form root, and the root must carry a non-blank id.
        Element root = FileUtils.readFileToDocument(file).getRootElement();
        if (!entityType.name().equals(root.getName()) || StringUtils.isBlank(root.attributeValue("id"))) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("实体文件%s不是带id的%s实体", file.getAbsolutePath(), entityType));
        }
        GOT_Entity entity;
        // Each case fills only the fields specific to its type; id, name, XML and layers are set
        // for every type after the switch.
        switch (entityType) {
            case Table:
                entity = readTable(root);
                break;
            case Enum:
                GOT_Enum enumEntity = new GOT_Enum();
                enumEntity.label = getPropertyValue(root, "Label");
                enumEntity.displayLength = getDisplayLength(root);
                entity = enumEntity;
                break;
            case DataType:
                entity = readDataType(root);
                break;
            case Class:
                GOT_Class classEntity = new GOT_Class();
                classEntity.label = getPropertyValue(root, "Label");
                entity = classEntity;
                break;
            case Form:
                entity = readForm(root);
                break;
            case Report:
                GOT_Report report = new GOT_Report();
                report.label = getPropertyValue(root, "Label");
                entity = report;
                break;
            case Menu:
                GOT_Menu menu = new GOT_Menu();
                menu.label = getPropertyValue(root, "Label");
                // Visible defaults to true; only the exact text false, after trimming, hides the
                // menu.
                menu.visible = !"false".equals(getPropertyValue(root, "Visible"));
                addMenuNodes(menu, root);
                entity = menu;
                break;
            // Every remaining entity type is read as a menu item that has only a label.
            default:
                GOT_MenuItem menuItem = new GOT_MenuItem();
                menuItem.label = getPropertyValue(root, "Label");
                entity = menuItem;
        }
        entity.id = root.attributeValue("id");
        entity.name = root.attributeValue("name");
        entity.entityXml = root.asXML();
        // layers runs bottom to top, so the first layer that has the file becomes createdLayer and
        // each later hit overwrites modifiedLayer. With the file in Base and Custom but not in
        // Middle, created is Base and modified is Custom; if no layer has the file, both stay
        // null.
        for (LayerDefination layer : layers) {
            if (new File(layer.getLayerModelDir(), "got/" + entityType.getFolder() + "/" + file.getName()).exists()) {
                if (entity.createdLayer == null) {
                    entity.createdLayer = layer.getLayerName();
                }
                entity.modifiedLayer = layer.getLayerName();
            }
        }
        return entity;
    }

    private static GOT_Table readTable(Element root) {
        GOT_Table table = new GOT_Table();
        table.label = getPropertyValue(root, "Label");
        String recordCM = getPropertyValue(root, "RecordCM");
        // RecordCM is optional; a value that matches no GOT_Property_RecordCM constant makes
        // valueOf throw IllegalArgumentException.
        if (recordCM != null) {
            table.recordCM = GOT_Property_RecordCM.valueOf(recordCM);
        }
        // Each field keeps a back reference to its table and the id of the entity it extends,
        // which putRelations later follows.
        for (Element fieldElement : getChildNodes(root, "TableFields")) {
            GOT_Table.TableField field = new GOT_Table.TableField();
            field.id = fieldElement.attributeValue("id");
            field.name = fieldElement.attributeValue("name");
            field.extends_refid = getRefAttribute(fieldElement, "Extends", "refentityid");
            field.table = table;
            table.tableFields.add(field);
        }
        return table;
    }

    private static GOT_DataType readDataType(Element root) {
        GOT_DataType dataType;
        String type = root.attributeValue("type");
        // A type attribute equal to Component builds a component DataType from its DataTypeArray
        // items; any other value must name one of the basic DravedorDataType values.
        if (DravedorDataType.TypeComponent.getValue().equals(type)) {
            GOT_DataTypeComponent component = new GOT_DataTypeComponent();
            for (Element itemElement : getChildNodes(root, "DataTypeArray")) {
                GOT_DataTypeComponent.DataTypeArrayItem item = new GOT_DataTypeComponent.DataTypeArrayItem();
                item.refDataType_refid = getRefAttribute(itemElement, "DataType", "refentityid");
                component.arrayItems.add(item);
            }
            dataType = component;
        } else {
            GOT_DataTypeBasic basic = new GOT_DataTypeBasic();
            // The values are distinct, so at most one constant matches; a missing or unknown type
            // leaves the field null and fails just below.
            for (DravedorDataType dravedorDataType : DravedorDataType.values()) {
                if (dravedorDataType.getValue().equals(type)) {
                    basic.dravedorDataType = dravedorDataType;
                }
            }
            if (basic.dravedorDataType == null) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【id=%s】的类型%s无效", root.attributeValue("id"), type));
            }
            // If several DataTypeRelation items exist, the last one's table and field ids win;
            // both ids come from the same Field reference.
            for (Element itemElement : getChildNodes(root, "DataTypeRelation")) {
                basic.relationTableId = getRefAttribute(itemElement, "Field", "refentityid");
                basic.relationFieldId = getRefAttribute(itemElement, "Field", "refinnerid");
            }
            dataType = basic;
        }
        dataType.extends_refid = getRefAttribute(root, "Extends", "refentityid");
        dataType.label = getPropertyValue(root, "Label");
        dataType.helpText = getPropertyValue(root, "HelpText");
        dataType.displayLength = getDisplayLength(root);
        return dataType;
    }

    private static GOT_Form readForm(Element root) {
        GOT_Form form = new GOT_Form();
        form.label = getPropertyValue(root, "Label");
        List<Element> sourceElements = getChildNodes(root, "FormDataSources");
        for (Element sourceElement : sourceElements) {
            // A source with a JoinSource property becomes a join source; every other source
            // becomes a root source.
            GOT_Form.FormDataSource source = getPropertyValue(sourceElement, "JoinSource") == null
                    ? new GOT_Form.FormDataSourceRoot() : new GOT_Form.FormDataSourceJoin();
            source.id = sourceElement.attributeValue("id");
            source.name = sourceElement.attributeValue("name");
            source.tableId = getRefAttribute(sourceElement, "Table", "refentityid");
            source.joinType = getPropertyValue(sourceElement, "JoinType");
            source.temporary = "true".equals(getPropertyValue(sourceElement, "Temporary"));
            form.formDataSources.add(source);
        }
        //关联的数据源按ID或名称引用
        for (int i = 0; i < sourceElements.size(); i++) {
            // A second pass is needed because a JoinSource or RelationSource may name a source
            // declared later; index i pairs each source with its element, since the first pass
            // appended one source per element in order.
            GOT_Form.FormDataSource source = form.formDataSources.get(i);
            if (source instanceof GOT_Form.FormDataSourceJoin) {
                ((GOT_Form.FormDataSourceJoin) source).joinSource = form.getFormDataSource(getPropertyValue(sourceElements.get(i), "JoinSource"));
            } else {
                // RelationSource is optional on root sources and stays null when it is absent.
                String relationSource = getPropertyValue(sourceElements.get(i), "RelationSource");
                ((GOT_Form.FormDataSourceRoot) source).relationSource = relationSource == null ? null : form.getFormDataSource(relationSource);
            }
        }
        return form;
    }

    //Menu中所有层级的菜单节点
    private static void addMenuNodes(GOT_Menu menu, Element parent) {
        // Visits nodes depth first and adds each node before its children, so Menu > A > B plus
        // Menu > C gives A, B, C in one flat list; Properties elements are skipped at every level.
        for (Element element : getChildNodes(parent, null)) {
            GOT_Menu.MenuNode menuNode = new GOT_Menu.MenuNode();
            menuNode.id = element.attributeValue("id");
            menuNode.name = element.attributeValue("name");
            menu.menuNodes.add(menuNode);
            addMenuNodes(menu, element);
        }
    }

    //容器节点（为空时为parent本身）下除Properties外的子节点
    @SuppressWarnings("unchecked")
    private static List<Element> getChildNodes(Element parent, String containerName) {
        // A named container that is missing gives an empty list rather than null.
        Element container = containerName == null ? parent : parent.element(containerName);
        List<Element> nodes = new ArrayList<>();
        if (container != null) {
            for (Element element : (List<Element>) container.elements()) {
                if (!"Properties".equals(element.getName())) {
                    nodes.add(element);
                }
            }
        }
        return nodes;
    }

    private static String getPropertyValue(Element element, String propertyName) {
        Element property = GOTHelper.getProperty(element, propertyName);
        // trimToNull turns an absent or blank Value into null, which callers treat as not set.
        return property == null ? null : StringUtils.trimToNull(property.elementText("Value"));
    }

    private static String getRefAttribute(Element element, String propertyName, String attributeName) {
        Element property = GOTHelper.getProperty(element, propertyName);
        return property == null ? null : StringUtils.trimToNull(property.attributeValue(attributeName));
    }

    //未设置时为-1，由继承的实体决定
    private static int getDisplayLength(Element root) {
        String displayLength = getPropertyValue(root, "DisplayLength");
        // A non-numeric value makes parseInt throw NumberFormatException.
        return displayLength == null ? -1 : Integer.parseInt(displayLength);
    }

    /**
     * 由表字段继承的DataType（沿继承链找到第一个带DataTypeRelation的）生成1:N关系，放入全局缓存
     */
    private void putRelations() {
        // Must run after entities has been replaced, because it reads tables and DataTypes through
        // getEntitys and getTable.
        List<Relation1N> relations = new ArrayList<>();
        for (GOT_Table table : getEntitys(GOT_Table.class)) {
            for (GOT_Table.TableField field : table.getTableFields()) {
                GOT_Entity extendsEntity = field.hasExtends() ? field.getExtendsEntity() : null;
                // Climbs the extends chain until it reaches a basic DataType that has a relation
                // table; it stops at null or at any entity that is not a DataType, so a field that
                // extends nothing, or whose chain ends without a relation, adds no relation.
                while (extendsEntity instanceof GOT_DataType && !(extendsEntity instanceof GOT_DataTypeBasic
                        && ((GOT_DataTypeBasic) extendsEntity).relationTableId != null)) {
                    extendsEntity = ((GOT_DataType) extendsEntity).getExtendsEntity();
                }
                if (extendsEntity instanceof GOT_DataTypeBasic) {
                    GOT_DataTypeBasic dataType = (GOT_DataTypeBasic) extendsEntity;
                    // A relation table id that names no loaded table is logged and the field
                    // skipped, so one bad DataType does not stop the reload.
                    GOT_Table parentTable = getTable(dataType.relationTableId);
                    if (parentTable == null) {
                        log.warn(String.format("DataType【%s】关联的表【%s】不存在", dataType.getId(), dataType.relationTableId));
                        continue;
                    }
                    for (GOT_Table.TableField parentField : parentTable.getTableFields()) {
                        // Each parent field whose id matches relationFieldId becomes the 1 side,
                        // and a field that points at itself is left out. Example: Order.CustId
                        // extending a DataType related to Customer's Id field gives
                        // Relation1N(Customer table id, Id, Order table id, CustId).
                        if (parentField.getId().equals(dataType.relationFieldId) && parentField != field) {
                            relations.add(new Relation1N(parentTable.getId(), parentField.getName(), table.getId(), field.getName()));
                        }
                    }
                }
            }
        }
        // Stored in the global cache under GOTManager and Relation1N as an unmodifiable list, so
        // readers cannot change it.
        CacheHelper.putGlobalCache(GOTManager.class, Relation1N.class, Collections.unmodifiableList(relations));
    }
}
