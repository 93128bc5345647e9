/*
 * Works like form loading, but the form is found by name through getEntityByName, so either a
 * short or a solution-qualified name works. The JSON is hashed with MD5 and left out when the
 * client's cached hash matches.
 */
package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.io.Serializable;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 数据集画面整体加载的对象：数据集为按名称查找的GOT画面，客户端缓存的MD5一致时不再发送其定义。
 * 预取命令结果在框架中没有来源，不发送
 */
public class FormWholeObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public String dataSetName;
    //数据集画面定义（GOT画面的JSON）的MD5
    public String md5Standard;
    //数据集画面定义，MD5与客户端缓存的相同时为null
    public String standard;

    public FormWholeObject(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {
        // A null name skips the lookup and fails with the not-found warning.
        GOT_Form form = dataSetName == null ? null : ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, dataSetName);
        if (form == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("数据集【%s】不存在", dataSetName));
        }
        this.dataSetName = dataSetName;
        String standard = ObjectContainer.getInstance(GOTJSONTranslator.class).translator(form);
        this.md5Standard = DigestUtils.md5Hex(standard);
        // A null or different client hash causes the full JSON to be sent.
        this.standard = this.md5Standard.equals(md5Standard) ? null : standard;
    }

}
