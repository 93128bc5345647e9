/*
 * Declares hooks that add to a load count, keyed by a cache kind plus form, menu item, user or
 * user-group ids.
 */
package dravedor.erp.gotmodel.services;

/**
 * 画面加载的计数服务（可选）
 */
public interface FormLoadService {

    public void addCountByFormId(String cacheKind, String formId);

    public void addCountByFormIdMenuItemIdUserId(String cacheKind, String formId, String menuItemId, String userId);

    public void addCountByMenuItemIdUserGroupId(String cacheKind, String menuItemId, String userGroupId);

}
