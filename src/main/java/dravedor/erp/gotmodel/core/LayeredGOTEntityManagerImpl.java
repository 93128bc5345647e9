package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;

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

    @Override
    public FormDataSource getFormDataSource(String formName, String dataSourceName) {
        throw new UnsupportedOperationException("see issue: J17");
    }
}
