package dravedor.erp.gotmodel.form.formlookup;

import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;

/**
 * 画面字段的参照查询
 */
public class DravedorFormLookupHelper {

    public static FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        throw new UnsupportedOperationException("see issue: J18");
    }

    public static FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
        throw new UnsupportedOperationException("see issue: J18");
    }

}
