/*
 * Stores user sessions in Redis with Java serialization, one hash per data area. Every operation
 * borrows a connection from the pool inside try-with-resources, so the connection goes back even
 * when the command throws. The hash key is rebuilt from the current data area on each call. One
 * store instance therefore serves all data areas but sees only the current one's sessions.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Redis用户会话存储：每个账套一个Hash（键dravedor:usersessions:账套），字段为会话编号，值为序列化的会话
 *
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {

    private JedisPool jedisPool;

    public UserSessionStoreRedisImpl(String hostName, int port, String password) {
        // A blank password is passed as null, so the pool connects without authentication. The
        // default Jedis timeout applies.
        this.jedisPool = new JedisPool(new JedisPoolConfig(), hostName, port, Protocol.DEFAULT_TIMEOUT,
                StringUtils.isBlank(password) ? null : password);
    }

    /**
     * 当前账套的会话Hash的键
     */
    private byte[] key() {
        return ("dravedor:usersessions:" + DataAreaHelper.getCurrentDataArea()).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public UserSession getUserSession(String sessionId) {
        try (Jedis jedis = jedisPool.getResource()) {
            byte[] value = jedis.hget(key(), sessionId.getBytes(StandardCharsets.UTF_8));
            return value == null ? null : SerializationUtils.deserialize(value);
        }
    }

    @Override
    public List<UserSession> getUserSessions() {
        try (Jedis jedis = jedisPool.getResource()) {
            // Every stored value is deserialized on each call, so the cost grows with the number
            // of sessions in the hash.
            return jedis.hvals(key()).stream().map(value -> (UserSession) SerializationUtils.deserialize(value))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public void addUserSession(UserSession session) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hset(key(), session.getUserSessionId().getBytes(StandardCharsets.UTF_8), SerializationUtils.serialize(session));
        }
    }

    @Override
    public void removeUserSession(String sessionId) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.hdel(key(), sessionId.getBytes(StandardCharsets.UTF_8));
        }
    }
}
