package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 从各层got目录加载GOT实体的管理器
 */
public class GOTManagerImpl implements GOTManager {

    @Override
    public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_Entity getEntity(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String name) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_Entity getEntityByName(EntityType entityType, String name) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_Table getTable(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_DataType getDataType(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_Form getForm(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_Report getReport(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_Menu getMenu(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public GOT_MenuItem getMenuItem(String id) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public byte[] getGOTJSONByte() {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public void reInitializeGlobal() {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public void reInitializeSolution(String solutionName) {
        throw new UnsupportedOperationException("see issue: J19");
    }

    @Override
    public void reInitializeForm(String formId) {
        throw new UnsupportedOperationException("see issue: J19");
    }
}
