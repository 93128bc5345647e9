package dravedor.erp.gotmodel.services;

import java.util.List;

/**
 * 混合使用的服务接口
 */
public interface MixedService {

    /**
     * 主要用于画面的参照回写
     *
     * @param formId    需要回找的form的ID
     * @param recordId  需要回找的record的ID
     * @param fieldName refCode的参照名称
     * @param refValue  参照的value
     * @return 可以修改的字段集合
     */
    public List<String> updateRecordRef(String formId, String recordId, String fieldName, String refValue);

    /**
     * 获取时点参照字段上所有的可以修改的字段
     *
     * @param formId    需要回写的form的ID
     * @param recordId  需要回写的record的ID
     * @param fieldName refCode的参照名称
     * @return 可以修改的字段集合
     */
    public List<String> listRecordRef(String formId, String recordId, String fieldName);

    /**
     * 修改用户密码
     *
     * @param userId    用户名称
     * @param oldPass   原密码
     * @param newPass   新密码
     * @return true-修改成功, false-修改失败
     */
    public boolean changePassword(String userId, String oldPass, String newPass);

    /**
     * 调用form的xml中定义的command方法进行相关的操作
     *
     * @param formName     form的名称
     * @param command      需要调用的command的名称
     * @param record       当前使用form上record的值
     * @param menuItemId   当前form关联的menuItem的ID
     * @param userId       当前登录用户的ID
     * @param jsonTreeEntity    树状实体上需要同步select状态的jsonTreeEntity对象
     * @deprecated
     */
    @Deprecated
    public void callFormCmd(String formName, String command, String record, String menuItemId, String userId, String jsonTreeEntity);

    /**
     * 打开画面
     */
    public void openForm(String fromMenuItem, String formNameOrMenuItemId, String containerName, String otherParams, String userId);

}
