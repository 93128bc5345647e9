/*
 * Declares the server operations on the GOT model: fetching it or rebuilding it as bytes,
 * reinitialising solutions and forms, listing relations, and loading forms, data-set forms, menus
 * and whole solutions for a client. Form loading takes MD5 values for the standard form, the
 * prefetched command result, the user settings and a map of authority MD5s. Lookups take a filter,
 * a query object and paging arguments.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;

import java.util.List;
import java.util.Map;

/**
 * 操作GOT模型的服务接口
 */
public interface GOTService {

    public byte[] getGOT();

    public byte[] reInitGOT(boolean resetHibernate);

    public List<String> getInitSolutions();

    public void reInitSolution(String solutionName);

    public boolean reInitForm(String formId);

    public List<Relation1N> getAllRelations();

    public String getClientDevConfigure();

    public String getFormByName(String formName);

    public FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority);

    /**
     * The data-set FormWholeObject lives in another package, so it is fully qualified here because
     * the imported name already means the form one.
     */
    public dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult);

    public FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst);

    public String callReport(String strCondition, CommandArg arg);

    public FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg);

    public String getMainMenu(String solutionName);

    public Map<String, Object> loadSolutionWhole(String solutionName);

}
