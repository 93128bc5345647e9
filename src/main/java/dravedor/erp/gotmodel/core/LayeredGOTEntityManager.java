/*
 * Defines how GOT entity IDs, names, owning solutions, runtime classes and form data source
 * instances are resolved across layers.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.form.datasource.FormDataSource;

/**
 * 分层GOT实体管理器：实体ID、名称、所属解决方案及运行时类之间的对应关系
 */
public interface LayeredGOTEntityManager {

    /**
     * 实体是否属于解决方案（应用、插件、扩展）
     */
    boolean isSolutionEntityId(String entityId);

    /**
     * 实体所属的解决方案名称
     */
    String getEntityHostingSolution(String entityId);

    /**
     * 运行时类对应的实体名称
     */
    String getEntityName(Class<?> entityClass);

    /**
     * Entity kind for the given ID. The implementation in this package returns null for unknown
     * IDs.
     */
    EntityType getEntityType(String entityId);

    /**
     * 创建Form数据源的运行时实例（各层中最上层的数据源类）
     */
    FormDataSource getFormDataSource(String formName, String dataSourceName);
}
