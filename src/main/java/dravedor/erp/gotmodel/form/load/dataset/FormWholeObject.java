package dravedor.erp.gotmodel.form.load.dataset;

import java.io.Serializable;

/**
 * 数据集画面整体加载的对象
 */
public class FormWholeObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public FormWholeObject(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {
        throw new UnsupportedOperationException("see issue: J20");
    }

}
