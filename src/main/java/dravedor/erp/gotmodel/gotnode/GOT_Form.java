/*
 * Model node for a Form that keeps its data sources in a list that callers can read and search. A
 * data source is a root source, which may point to a related source, or a join source, which
 * points to the source it joins. Both kinds carry the table ID, join type and temporary flag from
 * the abstract base.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class GOT_Form extends GOT_Entity {

    protected String label;                                             //Form的名称
    protected List<FormDataSource> formDataSources = new ArrayList<>();

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns the list field itself, not a copy.
     */
    public List<FormDataSource> getFormDataSources() {
        return formDataSources;
    }

    /**
     * 按ID或名称查找数据源，不存在时返回null
     */
    public FormDataSource getFormDataSource(String idOrName) {
        // Scans the sources in list order and returns the first whose ID or name matches. If one
        // source's name equals another source's ID, the source that comes first in the list is
        // returned.
        for (FormDataSource formDataSource : formDataSources) {
            if (formDataSource.getId().equals(idOrName) || formDataSource.getName().equals(idOrName)) {
                return formDataSource;
            }
        }
        return null;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Form;
    }

    /**
     * Form数据源节点
     */
    public abstract static class FormDataSource {

        protected String id;
        protected String name;
        protected String tableId;       //Table属性引用的表ID
        protected String joinType;      //JoinType属性：InnerJoin（缺省）或OuterJoin
        protected boolean temporary;    //Temporary属性：数据只保存在内存中

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTableId() {
            return tableId;
        }

        public String getJoinType() {
            return joinType;
        }

        public boolean isTemporary() {
            return temporary;
        }
    }

    /**
     * 主根数据源，可关联另一个数据源
     */
    public static class FormDataSourceRoot extends FormDataSource {

        protected FormDataSource relationSource;

        public FormDataSource getRelationSource() {
            return relationSource;
        }
    }

    /**
     * 连接到另一个数据源的数据源
     */
    public static class FormDataSourceJoin extends FormDataSource {

        protected FormDataSource joinSource;

        public FormDataSource getJoinSource() {
            return joinSource;
        }
    }
}
