/*
 * Checks a target menu and item name, then works out which solution is injecting the item by
 * scanning the call stack. It then creates the concrete definition by reflection, with an ID
 * derived from the solution and item name. Subclasses fix the definition type through their first
 * generic argument and the builder type through the second, so the fluent setters can return the
 * subclass. Each setter changes the one definition created in the constructor, and register passes
 * that same object to the MenuRegistry, so configure the item before registering it.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 菜单节点动态定义构建器的公共实现。
 * 泛型：
 *     T extends {@link BaseMenuNodeDefinition} 构建的菜单节点定义类型，由子类的泛型参数确定并通过反射实例化
 *     R 当前Builder类型，用于链式调用的返回值
 */
abstract class MenuNodeDefinitionBuilder<T extends BaseMenuNodeDefinition, R> {

    private static final Logger logger = Logger.getLogger(MenuNodeDefinitionBuilder.class);

    protected String menuId;
    protected T menuNodeDefinition;

    /**
     * 构造函数
     * @param menuId    菜单的ID
     * @param menuNodeName 菜单项名称，必须确保同一个目标菜单中唯一
     */
    protected MenuNodeDefinitionBuilder(String menuId, String menuNodeName) {
        // The checks run in this order: blank menu ID, unknown menu, wrong layer, blank item name,
        // duplicate item name; each one throws before any stack scan or instantiation happens.
        if (StringUtils.isBlank(menuId)) {
            throw new NullPointerException("MenuId不允许为空");
        }

        GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
        if (menuEntity == null) {
            throw new IllegalArgumentException(String.format("无效的MenuId：%s", menuId));
        } else if (ObjectContainer.getInstance(LayerDefinationManager.class).getLayerLevel(menuEntity.getCreatedLayer()) != 4) {
            throw new IllegalArgumentException(String.format("目标Menu【%s】非%s层实体，不允许动态注入菜单项", menuId, "app"));
        }

        if (StringUtils.isBlank(menuNodeName)) {
            throw new NullPointerException("MenuNode名称不允许为空");
        }

        GOT_Menu.MenuNode menuNode = menuEntity.getMenuNodeByName(menuNodeName);
        if (menuNode != null) {
            throw new IllegalArgumentException(String.format("无效的菜单项名称%s，Menu【%s】已存在重复名称的菜单项", menuNodeName, menuId));
        }

        // 根据调用栈查找发起注入的应用插件或应用，确定所属的解决方案名称
        String solutionName = null;
        // A fresh exception's stack trace lists the callers from this constructor outward, so the
        // first matching frame is the nearest injecting class.
        StackTraceElement[] invokerStackTrace = new java.lang.Exception().getStackTrace();
        for (StackTraceElement stackTraceElement : invokerStackTrace) {
            // Only frames whose class name ends with the source file's base name count:
            // a.b.MyPlugin from MyPlugin.java matches, while the nested class a.b.MyPlugin$1 does
            // not.
            if (stackTraceElement.getClassName().endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
                try {
                    Class clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
                    // A plugin class qualifies when its loader is an app loader whose parent layer
                    // is named "plg"; its solution name then comes from the plugin definition.
                    if (SolutionPlugin.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
                        LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
                        if (appClassLoader.getParent() instanceof LayerClassLoader) {
                            LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
                            if ("plg".equals(layerClassLoader.getLayerName())) {
                                String solutionPluginName = appClassLoader.getAppName();
                                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                                solutionName = solutionPluginDefinition.getSolutionName();
                                break;
                            }
                        }
                    } else if (Solution.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
                        LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
                        if (appClassLoader.getParent() instanceof LayerClassLoader) {
                            LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
                            if ("app".equals(layerClassLoader.getLayerName())) {
                                solutionName = appClassLoader.getAppName();
                                break;
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A frame whose class cannot be loaded is logged at debug level and skipped,
                    // and the scan goes on.
                    logger.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
                }
            }
        }

        // No qualifying frame means the call came from neither plugin nor solution code, so
        // construction fails.
        if (solutionName == null) {
            throw new ERPException(ERPExceptionType.ERROR, "菜单项注入时机错误，仅支持应用插件初始化时进行注入");
        }

        // Reads the first type argument of the runtime class's direct generic superclass, so a
        // concrete builder must extend this class directly and name a concrete definition type.
        Class clazz = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // The definition class must declare a constructor taking three Strings (menuId,
            // innerId, name), as MenuSubDefinition does.
            Constructor constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
            String digestHex = DigestUtils.sha512Hex(String.format("%s:%s", solutionName, menuNodeName));
            // The ID is the same each time for the same solution and item name: the string
            // solution:name is SHA-512 hex encoded, the hex string's hashCode is made positive,
            // and 5 is put in front of it. For example, an absolute hash of 12345 gives 512345.
            String menuNodeId = "5" + Math.abs(digestHex.hashCode());
            menuNodeDefinition = (T) constructor.newInstance(menuId, menuNodeId, menuNodeName);
            menuNodeDefinition.setSolutionName(solutionName);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException |
                IllegalArgumentException | InvocationTargetException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("构造%s类型MenuNodeDefinition实例错误", clazz.getSimpleName()), e);
        }

        // Assigned only after every check passes; setReplaceTo uses it to look up the menu.
        this.menuId = menuId;
    }

    /**
     * 设置菜单节点的显示名称，即菜单节点的GOTProperty“Label”字段
     * @param label 菜单节点的Label显示名称
     * @return 当前Builder对象
     */
    public R setLabel(String label) {
        // Goes through setProperty, so it works for every definition type, because the base
        // definition always adds Label.
        return setProperty("Label", label);
    }

    /**
     * 设置菜单节点的位置
     * @param parentMenuNodeId 父节点ID
     * @param prevSiblingMenuNodeId 前置兄弟节点ID
     * @return 当前Builder对象
     */
    public R setLocation(String parentMenuNodeId, String prevSiblingMenuNodeId) {
        // Both IDs are stored as given; nothing here checks that they exist in the menu.
        menuNodeDefinition.assignParent(parentMenuNodeId);
        menuNodeDefinition.assignPrevSibling(prevSiblingMenuNodeId);
        return (R) this;
    }

    /**
     * 设置菜单节点的某个属性值
     * @param propertyName 属性名
     * @param propertyValue 属性值
     * @return 当前Builder对象
     */
    protected R setProperty(String propertyName, String propertyValue) {
        GOTProperty goProperty = menuNodeDefinition.getProperty(propertyName);
        // Only properties added by the definition's constructors exist, such as Label and Visible
        // on every item and Icon on a MenuSub. Any other name throws a NullPointerException that
        // names the type and the property.
        Objects.requireNonNull(goProperty, String.format("%s类型MenuNode不存在%s属性", menuNodeDefinition.getMenuNodeType().name(), propertyName));
        goProperty.setValue(propertyValue);
        return (R) this;
    }

    /**
     * 设置被当前节点替换的菜单项
     * @param menuRefMenuItemId 即自定义数据表中对应字段MenuRefMenuItem的值
     * @return 当前Builder对象
     */
    public R setReplaceTo(String menuRefMenuItemId) {
        // The replaced item must already exist in the target menu; an unknown ID only logs a
        // warning and leaves any earlier replacement value unchanged.
        GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu(this.menuId);
        GOT_Menu.MenuNode menuNode = menu.getMenuNode(menuRefMenuItemId);
        if (menuNode != null) {
            menuNodeDefinition.setReplaceTo(menuRefMenuItemId);
        } else {
            logger.warn(String.format("Menu【id=%s】替换菜单项MenuRefMenuItem【id=%s】不存在", this.menuId, menuRefMenuItemId));
        }
        return (R) this;
    }

    /**
     * 获取菜单节点ID
     * @return 菜单节点ID
     */
    public String getMenuNodeId() {
        // Returns the hash-derived ID assigned in the constructor.
        return this.menuNodeDefinition.getId();
    }

    /**
     * 获取菜单节点定义
     * @return 菜单节点定义
     */
    public T getDefinition() {
        return this.menuNodeDefinition;
    }

    /**
     * 注册菜单节点定义
     */
    public void register() {
        // Passes the definition, as configured so far, to the registry.
        ObjectContainer.getInstance(MenuRegistry.class).register(this.menuNodeDefinition);
    }
}
