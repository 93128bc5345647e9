/*
 * Holds one group of form data sources, headed by its main source, and turns it into a query.
 * initQueryTable builds a QueryTable with one entry per source, joining each other source to its
 * joinSource through the relation between the two tables. fixRelationParent then adds a linkSource
 * that ties this group's main source to the main source of the linked group, so it needs
 * initQueryTable to have run first. executeQuery resets and refills the ranges on each call, then
 * either hands temporary main sources to TemporaryDSDataManager or builds and runs HQL itself. It
 * also copies aliasList, so initAliasList must run before it.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryHelper;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryType;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 以主根数据源为首的数据源组
 */
public class FormDataSourceGroup {

    /**
     * The main source gets no join condition, so in executeQuery it becomes the plain from entry
     * and every other source becomes a join.
     */
    public List<FormDataSource> sources = new ArrayList<>();
    public String groupAlias;
    public FormDataSource mainSource;
    public String linkType;
    public FormDataSources formDataSources;
    //连接的数据源组
    public FormDataSourceGroup linkGroup;
    /**
     * Built by initQueryTable and reused by every executeQuery call, which rewrites its ranges
     * each time.
     */
    public QueryTable queryTable;
    public ArrayList<String> aliasList;

    /**
     * 由组中的数据源生成查询定义，连接的数据源按两表之间的关系连接到其所连接的数据源
     */
    public void initQueryTable() {
        this.queryTable = new QueryTable();
        for (FormDataSource source : this.sources) {
            QueryTable.Source querySource = new QueryTable.Source();
            querySource.alias = source.alias;
            querySource.tableId = source.node.getTableId();
            // Only sources other than the main one get a join. The condition relates this source's
            // table and alias to the table and alias of the source it joins to.
            if (source != this.mainSource) {
                querySource.joinType = source.joinType;
                querySource.joinCondition = QueryHelper.getRelationCondition(QueryHelper.getTable(querySource.tableId), source.alias,
                        QueryHelper.getTable(source.joinSource.node.getTableId()), source.joinSource.alias);
            }
            this.queryTable.sources.add(querySource);
        }
    }

    public void initAliasList() {
        this.aliasList = new ArrayList<>();
        for (FormDataSource source : this.sources) {
            this.aliasList.add(source.alias);
        }
    }

    /**
     * 组的主数据源关联另一组时，以两表之间的关系确定与所连接组主数据源的连接
     */
    public void fixRelationParent() {
        // A group with no link group keeps linkSource null, and executeQuery then ignores
        // linkRecId.
        if (this.linkGroup == null) {
            return;
        }
        FormDataSource linkSource = this.linkGroup.mainSource;
        this.queryTable.linkSource = new QueryTable.Source();
        this.queryTable.linkSource.alias = linkSource.alias;
        this.queryTable.linkSource.tableId = linkSource.node.getTableId();
        // The linked group's main source comes first and this group's main source second. The
        // temporary branch of executeQuery relies on this order when it splits the condition into
        // its two sides.
        this.queryTable.linkSource.joinCondition = QueryHelper.getRelationCondition(QueryHelper.getTable(linkSource.node.getTableId()), linkSource.alias,
                QueryHelper.getTable(this.mainSource.node.getTableId()), this.mainSource.alias);
    }

    /**
     * 查询组的数据（不分页）：recId不为0时只查主数据源的该记录，linkRecId不为0时只查属于所连接组该记录的数据；
     * 临时数据源查询内存中的数据，其他的以HQL查询组中各数据源的字段（键为“数据源.字段”）
     */
    public FormDataSourceGroupResult executeQuery(long recId, long linkRecId) {
        // The QueryTable is shared across calls, so the ranges must be cleared or filters from
        // earlier calls would pile up.
        this.queryTable.ranges.clear();
        if (recId != 0) {
            this.queryTable.ranges.add(new QueryTable.Range(this.mainSource.alias, "RecId", recId));
        }
        if (this.mainSource.node.isTemporary()) {
            if (linkRecId != 0 && this.queryTable.linkSource != null) {
                //临时数据不在数据库中：按连接条件“所连接数据源.属性 = 主数据源.属性”读出所连接记录的属性值，只查主数据源该字段等于它的行（记录不存在时以空列表为值，没有行等于它）
                String[] join = this.queryTable.linkSource.joinCondition.split(" = ");
                List<?> linkValues = DAOHelper.getPropertiesList("select " + join[0] + " from " + MappingUtils.getRecordClassName(QueryHelper.getTable(this.queryTable.linkSource.tableId))
                        + " " + this.queryTable.linkSource.alias + " where " + this.queryTable.linkSource.alias + ".recId = :p0", Collections.singletonMap("p0", linkRecId));
                // Example: the condition "L.custId = M.custId" splits into "L.custId" and
                // "M.custId", and the range field becomes "custId", the text after the first dot.
                // Only the first value read is used.
                this.queryTable.ranges.add(new QueryTable.Range(this.mainSource.alias, join[1].substring(join[1].indexOf('.') + 1), linkValues.isEmpty() ? linkValues : linkValues.get(0)));
            }
            // Temporary data is served from memory with the prepared ranges, and the HQL path
            // below is skipped.
            return TemporaryDSDataManager.executeQuery((GOT_Form.FormDataSourceRoot) this.mainSource.node, this.queryTable, false, 0, 0, true);
        }
        List<String> selects = new ArrayList<>();
        StringBuilder from = new StringBuilder();
        // Maps each alias to its table, including the link source when it is added, so range
        // fields can be turned into property names.
        Map<String, GOT_Table> tables = new LinkedHashMap<>();
        for (QueryTable.Source source : this.queryTable.sources) {
            GOT_Table table = QueryHelper.getTable(source.tableId);
            tables.put(source.alias, table);
            for (String field : QueryHelper.getFieldNames(table)) {
                // Each column is aliased as alias, then '$', then the field with every dot
                // replaced by '$'. Example: field "a.b" on source "S" becomes "S$a$b".
                selects.add(source.alias + "." + QueryHelper.getPropertyName(table, field) + " as " + source.alias + "$" + field.replace('.', '$'));
            }
            if (source.joinCondition == null) {
                from.append(MappingUtils.getRecordClassName(table)).append(" ").append(source.alias);
            } else {
                // Only a joinType of "OuterJoin" produces a left join; any other value, null
                // included, gives an inner join.
                from.append("OuterJoin".equals(source.joinType) ? " left join " : " join ").append(MappingUtils.getRecordClassName(table))
                        .append(" ").append(source.alias).append(" on ").append(source.joinCondition);
            }
        }
        // To filter by the linked record, this branch joins the linked group's main table into the
        // query and limits its RecId, so only rows related to that record are returned.
        if (linkRecId != 0 && this.queryTable.linkSource != null) {
            GOT_Table table = QueryHelper.getTable(this.queryTable.linkSource.tableId);
            tables.put(this.queryTable.linkSource.alias, table);
            from.append(" join ").append(MappingUtils.getRecordClassName(table)).append(" ").append(this.queryTable.linkSource.alias)
                    .append(" on ").append(this.queryTable.linkSource.joinCondition);
            this.queryTable.ranges.add(new QueryTable.Range(this.queryTable.linkSource.alias, "RecId", linkRecId));
        }
        List<String> conditions = new ArrayList<>();
        Map<String, Object> params = new LinkedHashMap<>();
        for (QueryTable.Range range : this.queryTable.ranges) {
            // Parameters are numbered in range order. Example: with recId and linkRecId both
            // nonzero, p0 filters the main RecId and p1 the link RecId.
            String param = "p" + params.size();
            conditions.add(range.alias + "." + QueryHelper.getPropertyName(tables.get(range.alias), range.field) + " = :" + param);
            params.put(param, range.value);
        }
        QueryHqlObject queryObject = new QueryHqlObject();
        queryObject.hql = "select " + StringUtils.join(selects, ", ") + " from " + from + QueryHelper.where(conditions) + " order by " + this.mainSource.alias + ".recId";
        queryObject.params = params;
        queryObject.queryType = QueryType.Properties;
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        result.groupAlias = this.groupAlias;
        // The result gets its own copy, so changes to its list do not touch the group's list.
        result.aliasList = new ArrayList<>(this.aliasList);
        result.fillResultByExecuteQuery(queryObject, false, 0, 0, true, false);
        return result;
    }

}
