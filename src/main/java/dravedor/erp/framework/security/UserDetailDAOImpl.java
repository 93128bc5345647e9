/*
 * Loads one enabled user by ID from the current data area's user table and wraps the row in a
 * read-only UserDetail. The query's entity name is resolved on every call through
 * getUserEntityName. A user whose enabled flag is not 1 looks the same as a missing one and yields
 * null.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DAO;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 从当前账套数据库的用户表（sys层GOT表SysUser）读取用户信息，仅读取已启用（Enabled为1）的用户
 *
 */
public class UserDetailDAOImpl implements UserDetailDAO {

    @Override
    public UserDetail loadUserById(String userId) {
        // Only userId and userName are selected, so each row is an Object[] of two values. The ID
        // is bound as a named parameter rather than formatted into the query text.
        List<?> rows = DataAreaHelper.getInstance(DAO.class).getList(
                String.format("select userId, userName from %s where userId = :userId and enabled = 1", getUserEntityName()),
                Collections.singletonMap("userId", userId), 0, 1);
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = (Object[]) rows.get(0);
        // The anonymous UserDetail captures the row. A null user name reads as an empty string,
        // auto logout is 0, and the group list is always empty.
        return new UserDetail() {
            @Override
            public String getUserId() {
                return (String) row[0];
            }

            @Override
            public String getUserName() {
                return StringUtils.defaultString((String) row[1]);
            }

            @Override
            public long getAutoLogout() {
                return 0;
            }

            @Override
            public List<String> getUserGroups() {
                return Collections.emptyList();
            }
        };
    }

    /**
     * 用户表记录类的Hibernate实体名（最上层修改该表的层的记录类）
     */
    public static String getUserEntityName() {
        return MappingUtils.getRecordClassName(
                ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, "SysUser"));
    }
}
