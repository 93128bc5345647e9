/*
 * Static package-level shortcuts that hand temporary data source work to the TemporaryDataManager
 * from the object container. They cover running a query, clearing all rows or matching rows, and
 * appending rows, each scoped to one root data source.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;

@Deprecated
class TemporaryDSDataManager{

    public static FormDataSourceGroupResult executeQuery(
            GOT_Form.FormDataSourceRoot formDataSource,
            QueryTable queryTable,
            boolean dataPaging,
            int startIndex, 
            int pageSize, 
            boolean fromFirst) {
        return ObjectContainer.getInstance(TemporaryDataManager.class).executeQuery(formDataSource, queryTable, dataPaging, startIndex, pageSize, fromFirst);
    }
    
    static void clearAll(GOT_Form.FormDataSourceRoot formDataSource){
        // The predicate accepts every row map, so all rows of this source are removed.
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource,dataMap->true);
    }

    static void clearByRecId(GOT_Form.FormDataSourceRoot formDataSource, long recId) {
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource,dataMap->{
            // Removes only rows whose value under the lower-first form of "RecId" equals the given
            // id; that value is unboxed as a long before the comparison.
            return (long)dataMap.get(StringHelper.lowerFirst("RecId")) == recId;
        });
    }

    static void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList) {
        ObjectContainer.getInstance(TemporaryDataManager.class).appendData(formDataSource,dataList);
    }

}
