/*
 * Maps GOT entity IDs and runtime classes to solutions and entity names by parsing their text
 * form. Form data sources are built by locating a layer class through LayerClassLocator. Solution
 * and plugin existence come from the definition managers in the object container.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * 实体ID的格式为“<解决方案或插件名称>.<编号>”，运行时类名为“<命名空间>.layers.<层>.tables|classes.<实体名称>”
 */
public class LayeredGOTEntityManagerImpl implements LayeredGOTEntityManager {

    @Override
    public boolean isSolutionEntityId(String entityId) {
        return getEntityHostingSolution(entityId) != null;
    }

    @Override
    public String getEntityHostingSolution(String entityId) {
        if (entityId == null || !entityId.contains(".")) {
            return null;
        }
        // The namespace is everything before the last dot, so a plugin name that contains dots
        // still matches; for example, sales.1001 gives sales. A solution name is returned as is,
        // while a plugin name is mapped to the solution that owns it.
        String namespace = entityId.substring(0, entityId.lastIndexOf("."));
        if (ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespace)) {
            return namespace;
        }
        SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        if (pluginDefinitionManager.solutionPluginExists(namespace)) {
            return pluginDefinitionManager.getSolutionPlugin(namespace).getSolutionName();
        }
        return null;
    }

    /**
     * 解决方案的运行时类对应“<命名空间>.<实体名称>”，其他类对应类的简单名称
     */
    @Override
    public String getEntityName(Class<?> entityClass) {
        // Proxies are unwrapped first, so a proxy maps to the same name as its class. For example,
        // sales.layers.cus.tables.Customer gives sales.Customer, and a class with no .layers.
        // segment gives just Customer.
        Class<?> actualClass = ClassUtils.getProxyActualClass(entityClass);
        String className = actualClass.getName();
        int layersIndex = className.indexOf(".layers.");
        if (layersIndex == -1) {
            return actualClass.getSimpleName();
        }
        return className.substring(0, layersIndex) + "." + actualClass.getSimpleName();
    }

    @Override
    public EntityType getEntityType(String entityId) {
        return GOTHelper.getEntityType(entityId);
    }

    /**
     * 数据源类为画面类的内部类“<命名空间>.layers.<层>.forms.<画面名称>$<数据源名称>”，从最上层向下查找；各层都没有时为FormDataSource
     */
    @Override
    public FormDataSource getFormDataSource(String formName, String dataSourceName) {
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);
        if (form == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("Form【%s】不存在", formName));
        }
        Class<?> dataSourceClass = FormDataSource.class;
        // A form ID without a dot has no namespace, so the plain FormDataSource is used.
        // Otherwise, for ID sales.2001, modified layer cus, form OrderForm and source Lines, the
        // class is sales.layers.cus.forms.OrderForm$Lines.
        if (form.getId().contains(".")) {
            String className = String.format("%s.layers.%s.forms.%s$%s", form.getId().substring(0, form.getId().lastIndexOf(".")),
                    form.getModifiedLayer(), form.getName(), dataSourceName);
            try {
                dataSourceClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(className);
            } catch (ERPException e) {
                // Only a missing class falls back to FormDataSource; any other lookup error is
                // rethrown.
                if (!(e.getCause() instanceof ClassNotFoundException)) {
                    throw e;
                }
            }
        }
        try {
            // The chosen class needs an accessible no-argument constructor. Reflection failures
            // become an ERROR-type ERPException.
            return (FormDataSource) dataSourceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无法创建数据源类%s的实例", dataSourceClass.getName()), e);
        }
    }
}
