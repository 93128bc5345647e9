/*
 * Builds the payload a client receives when it opens a form: the form's GOT JSON and its MD5 hash.
 * The constructor looks up the form, serializes it with GOTJSONTranslator, hashes the JSON, and
 * leaves standard null when the client's cached hash matches, so only changed definitions are
 * sent.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 画面整体加载的对象，客户端缓存的MD5一致的部分不再发送。
 * 框架中只有画面定义（Standard）这一部分；预取命令结果、用户设置及权限在框架中没有来源，不发送
 */
public class FormWholeObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public String menuItemId;
    public String formId;
    //画面定义（GOT画面的JSON）的MD5
    public String md5Standard;
    //画面定义，MD5与客户端缓存的相同时为null
    public String standard;

    public FormWholeObject(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority) {
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
        if (form == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("Form【id=%s】不存在", formId));
        }
        this.menuItemId = menuItemId;
        this.formId = formId;
        String standard = ObjectContainer.getInstance(GOTJSONTranslator.class).translator(form);
        this.md5Standard = DigestUtils.md5Hex(standard);
        // The computed hash is the receiver of equals, so no null check is needed on the client's
        // md5Standard; a null or stale value means the full JSON is sent.
        this.standard = this.md5Standard.equals(md5Standard) ? null : standard;
    }

}
