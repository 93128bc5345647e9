/*
 * Contract for the in-memory GOT model: typed lookups by id or by name, a JSON export of the whole
 * model, and reloads at three scopes. initialize must run once the layers have been aggregated.
 * The reInitialize methods aggregate again, then replace all entities, one solution's entities, or
 * a single form.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * GOT模型管理器：加载并持有各层的GOT实体
 */
public interface GOTManager {

    /**
     * 获取某类型的全部实体，每次返回新的列表
     */
    <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass);

    /**
     * 以下按ID或名称查找实体的方法，实体不存在时均返回null
     */
    GOT_Entity getEntity(String id);

    <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String name);

    GOT_Entity getEntityByName(EntityType entityType, String name);

    GOT_Table getTable(String id);

    GOT_DataType getDataType(String id);

    GOT_Form getForm(String id);

    GOT_Report getReport(String id);

    GOT_Menu getMenu(String id);

    GOT_MenuItem getMenuItem(String id);

    /**
     * 全量GOT模型JSON的字节
     */
    byte[] getGOTJSONByte();

    /**
     * 从聚合后的各层got目录加载GOT模型（启动时在各层聚合之后调用）
     */
    void initialize();

    /**
     * 重新聚合各层并加载整个GOT模型
     */
    void reInitializeGlobal();

    void reInitializeSolution(String solutionName);

    void reInitializeForm(String formId);
}
