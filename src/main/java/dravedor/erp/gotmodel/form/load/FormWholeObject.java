package dravedor.erp.gotmodel.form.load;

import java.io.Serializable;
import java.util.Map;

/**
 * 画面整体加载的对象，客户端缓存的MD5一致的部分不再发送
 */
public class FormWholeObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public FormWholeObject(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority) {
        throw new UnsupportedOperationException("see issue: J20");
    }

}
