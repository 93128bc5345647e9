package dravedor.erp.gotmodel.form.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * 以主根数据源为首的数据源组
 */
public class FormDataSourceGroup {

    public List<FormDataSource> sources = new ArrayList<>();
    public String groupAlias;
    public FormDataSource mainSource;
    public String linkType;
    public FormDataSources formDataSources;
    //连接的数据源组
    public FormDataSourceGroup linkGroup;

    public void initQueryTable() {
        throw new UnsupportedOperationException("see issue: J17");
    }

    public void initAliasList() {
        throw new UnsupportedOperationException("see issue: J17");
    }

    public void fixRelationParent() {
        throw new UnsupportedOperationException("see issue: J17");
    }

}
