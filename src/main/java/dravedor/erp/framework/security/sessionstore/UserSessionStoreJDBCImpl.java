/*
 * Keeps user sessions as Java-serialized blobs keyed by session id in a SysUserSession table of
 * the current data area's database. Every read and write goes through execute, which looks up the
 * thread's data area, opens a Hibernate session on that data area's session factory and runs raw
 * JDBC work inside a transaction, creating the table the first time each data area is used. query
 * deserializes every row returned; add inserts one row and remove deletes by id.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.security.UserSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.jdbc.ReturningWork;

/**
 * 数据库用户会话存储：会话序列化后保存在当前账套数据库的SysUserSession表中（首次使用时建表）
 *
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

    private static final String TABLE = "SysUserSession";

    /**
     * 已确认存在会话表的账套
     */
    private Set<String> preparedDataAreas = ConcurrentHashMap.newKeySet();

    @Override
    public UserSession getUserSession(String sessionId) {
        List<UserSession> sessions = query("select SessionData from " + TABLE + " where SessionId = ?", sessionId);
        // SessionId is the primary key, so at most one row comes back; no row gives null.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    @Override
    public List<UserSession> getUserSessions() {
        // Loads and deserializes every stored session, so the cost grows with the number of rows.
        return query("select SessionData from " + TABLE);
    }

    @Override
    public void addUserSession(UserSession session) {
        execute(connection -> {
            // Inserting an id that is already stored fails on the primary key.
            try (PreparedStatement statement = connection.prepareStatement("insert into " + TABLE + " (SessionId, SessionData) values (?, ?)")) {
                statement.setString(1, session.getUserSessionId());
                // The whole object graph the session reaches is stored, so every field it holds
                // must be serializable.
                statement.setBytes(2, SerializationUtils.serialize(session));
                return statement.executeUpdate();
            }
        });
    }

    @Override
    public void removeUserSession(String sessionId) {
        execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("delete from " + TABLE + " where SessionId = ?")) {
                statement.setString(1, sessionId);
                // An unknown id affects zero rows and is not an error.
                return statement.executeUpdate();
            }
        });
    }

    private List<UserSession> query(String sql, String... params) {
        return execute(connection -> {
            List<UserSession> sessions = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    // Binds each parameter as a string in order; JDBC indices start at 1.
                    statement.setString(i + 1, params[i]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // The element type is inferred as UserSession, so a row holding another
                        // type fails with a ClassCastException.
                        sessions.add(SerializationUtils.deserialize(resultSet.getBytes(1)));
                    }
                }
            }
            return sessions;
        });
    }

    /**
     * 在当前账套数据库的一个事务中执行，会话表不存在时先按账套数据库的方言建表
     */
    private <T> T execute(ReturningWork<T> work) {
        // Read on every call, so one store instance serves whichever data area the current thread
        // is bound to.
        String dataArea = DataAreaHelper.getCurrentDataArea();
        SessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea).getSessionFactory();
        try (Session session = sessionFactory.openSession()) {
            Transaction transaction = session.beginTransaction();
            try {
                T result = session.doReturningWork(connection -> {
                    // A data area is recorded only after createTable returns, so the metadata
                    // lookup normally runs once per data area per instance.
                    if (!preparedDataAreas.contains(dataArea)) {
                        createTable(connection, sessionFactory.unwrap(SessionFactoryImplementor.class).getJdbcServices().getDialect());
                        preparedDataAreas.add(dataArea);
                    }
                    return work.execute(connection);
                });
                // Commits only after the work returns; a runtime exception rolls back and is
                // rethrown, and the try-with-resources closes the Hibernate session either way.
                transaction.commit();
                return result;
            } catch (RuntimeException e) {
                transaction.rollback();
                throw e;
            }
        }
    }

    private void createTable(Connection connection, Dialect dialect) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // Matches the case the database uses for unquoted identifiers, so getTables can find the
        // table, e.g. SYSUSERSESSION on an upper-case database; mixed-case stores keep
        // SysUserSession.
        String name = metaData.storesUpperCaseIdentifiers() ? TABLE.toUpperCase()
                : metaData.storesLowerCaseIdentifiers() ? TABLE.toLowerCase() : TABLE;
        // The schema pattern is null, so a table with this name in any schema of the current
        // catalog counts as existing.
        try (ResultSet tables = metaData.getTables(connection.getCatalog(), null, name, null)) {
            if (tables.next()) {
                return;
            }
        }
        // Column types come from the dialect, a 64-character VARCHAR for the id and its long
        // binary type for the data, and the unquoted name lets the database apply its usual case.
        try (PreparedStatement statement = connection.prepareStatement(String.format(
                "create table %s (SessionId %s not null primary key, SessionData %s)", TABLE,
                dialect.getTypeName(Types.VARCHAR, 64, 0, 0), dialect.getTypeName(Types.LONGVARBINARY)))) {
            statement.executeUpdate();
        }
    }
}
