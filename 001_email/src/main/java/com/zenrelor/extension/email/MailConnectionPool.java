package com.zenrelor.extension.email;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pools JavaMail {@link Store} and {@link Transport} connections keyed by {@link ConnectionKey}, so
 * that consecutive calls reuse authenticated sessions instead of reconnecting every time.
 *
 * <p>One keyed pool is created lazily per requested pool size ({@code max_pool_size}, default
 * {@value #DEFAULT_PER_KEY}, clamped to [{@value #MIN_PER_KEY}, {@value #MAX_PER_KEY}]), which is
 * used as the per-key connection limit. Each pool is additionally capped at {@value #MAX_TOTAL}
 * connections across all of its keys; callers block up to {@link #MAX_WAIT} when a limit is
 * reached. Idle connections are evicted after {@link #MAX_IDLE_TIME}.</p>
 *
 * <p>Connections are validated with {@code isConnected()} on borrow and while idle; after each use
 * a healthy connection is returned to the pool and a broken one is invalidated.</p>
 */
final class MailConnectionPool implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(MailConnectionPool.class);

    /**
     * Idle connections are closed after 30 minutes unused. The evictor runs every 5 minutes, so
     * one can linger for up to about 35 minutes.
     */
    private static final Duration MAX_IDLE_TIME = Duration.ofMinutes(30);
    private static final Duration EVICTION_INTERVAL = Duration.ofMinutes(5);

    /** Allowed band and default for the per-key connection limit. */
    private static final int MIN_PER_KEY = 4;
    private static final int MAX_PER_KEY = 20;
    private static final int DEFAULT_PER_KEY = 10;

    /** Connection ceiling of a single pool across all of its keys. */
    private static final int MAX_TOTAL = 100;
    private static final Duration MAX_WAIT = Duration.ofSeconds(30);

    /**
     * There is one pool per requested size. Keys with the same size share that pool and its
     * MAX_TOTAL cap, and each distinct size gets its own pool and cap. Stores alone can therefore
     * exceed 100 in total (two sizes allow 200), and transports are counted separately.
     */
    private final ConcurrentMap<Integer, GenericKeyedObjectPool<ConnectionKey, Store>> storePools = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, GenericKeyedObjectPool<ConnectionKey, Transport>> transportPools = new ConcurrentHashMap<>();

    /** Clamp a user-supplied {@code max_pool_size} to the allowed band, defaulting when unset. */
    static int clampPoolSize(Integer requested) {
        if (requested == null) {
            return DEFAULT_PER_KEY;
        }
        // Examples: 2 becomes 4, 50 becomes 20, and 12 stays 12.
        return Math.max(MIN_PER_KEY, Math.min(MAX_PER_KEY, requested));
    }

    /**
     * The same settings apply to store and transport pools; only the per-key limit varies with the
     * requested size.
     */
    private static <R> GenericKeyedObjectPoolConfig<R> poolConfig(int maxTotalPerKey) {
        GenericKeyedObjectPoolConfig<R> config = new GenericKeyedObjectPoolConfig<>();
        config.setMaxTotalPerKey(maxTotalPerKey);
        config.setMaxTotal(MAX_TOTAL);
        config.setMinEvictableIdleDuration(MAX_IDLE_TIME);
        config.setTimeBetweenEvictionRuns(EVICTION_INTERVAL);
        // On borrow and during idle checks, validateObject decides liveness. A connection that
        // fails is destroyed, and the borrow moves on to another or a new connection.
        config.setTestOnBorrow(true);
        config.setTestWhileIdle(true);
        // When every slot is taken, borrowObject waits up to MAX_WAIT and then throws rather than
        // opening connections past the limit.
        config.setBlockWhenExhausted(true);
        config.setMaxWait(MAX_WAIT);
        return config;
    }

    @FunctionalInterface
    interface StoreWork<T> {
        T run(Store store) throws Exception;
    }

    @FunctionalInterface
    interface TransportWork<T> {
        T run(Transport transport) throws Exception;
    }

    /** Borrow a store for the given connection, run {@code work}, then return it to the pool. */
    <T> T withStore(ConnectionKey key, StoreWork<T> work) throws Exception {
        // computeIfAbsent ensures that concurrent callers with the same size get the same pool,
        // with one factory and one config.
        GenericKeyedObjectPool<ConnectionKey, Store> pool = storePools.computeIfAbsent(
                key.maxPoolSize(), size -> new GenericKeyedObjectPool<ConnectionKey, Store>(new StoreFactory(), poolConfig(size)));
        // Borrowing happens outside the try, so if the borrow fails there is nothing to return or
        // invalidate.
        Store store = pool.borrowObject(key);
        // This starts false so that an exception from the work invalidates the store instead of
        // returning it in an unknown state.
        boolean healthy = false;
        try {
            T result = work.run(store);
            // Connection state is checked after the work, because the work may have closed or lost
            // the connection.
            healthy = store.isConnected();
            return result;
        } finally {
            returnOrInvalidate(pool, key, store, healthy);
        }
    }

    /** Borrow an SMTP transport for the given connection, run {@code work}, then return it to the pool. */
    <T> T withTransport(ConnectionKey key, TransportWork<T> work) throws Exception {
        // This mirrors withStore: the transport is invalidated unless the work completes and the
        // transport is still connected.
        GenericKeyedObjectPool<ConnectionKey, Transport> pool = transportPools.computeIfAbsent(
                key.maxPoolSize(), size -> new GenericKeyedObjectPool<ConnectionKey, Transport>(new TransportFactory(), poolConfig(size)));
        Transport transport = pool.borrowObject(key);
        boolean healthy = false;
        try {
            T result = work.run(transport);
            healthy = transport.isConnected();
            return result;
        } finally {
            returnOrInvalidate(pool, key, transport, healthy);
        }
    }

    /**
     * Failures here are logged and swallowed. This runs in a finally block, and throwing would
     * replace the work's result or exception.
     */
    private <R> void returnOrInvalidate(GenericKeyedObjectPool<ConnectionKey, R> pool, ConnectionKey key, R resource, boolean healthy) {
        try {
            if (healthy) {
                pool.returnObject(key, resource);
            } else {
                pool.invalidateObject(key, resource);
            }
        } catch (Exception e) {
            LOG.warn("Failed to return/invalidate pooled connection for {}: {}", key, e.getMessage());
        }
    }

    @Override
    public void close() {
        // Closing a pool destroys its idle connections. Closed pools stay in the maps, so
        // borrowing after close fails instead of creating new pools.
        storePools.values().forEach(GenericKeyedObjectPool::close);
        transportPools.values().forEach(GenericKeyedObjectPool::close);
    }

    private static final class StoreFactory extends BaseKeyedPooledObjectFactory<ConnectionKey, Store> {
        @Override
        public Store create(ConnectionKey key) throws Exception {
            Properties props = new Properties();
            props.put("mail.store.protocol", key.protocol());
            if (key.ssl()) {
                // For example, the protocol "imap" sets "mail.imap.ssl.enable".
                props.put("mail." + key.protocol() + ".ssl.enable", "true");
            }
            // Each connection gets its own Session from its own properties, so settings for one
            // key never reach another.
            Session session = Session.getInstance(props);
            Store store = session.getStore(key.protocol());
            store.connect(key.host(), key.port(), key.username(), key.password());
            LOG.debug("Opened pooled connection: {}", key);
            return store;
        }

        @Override
        public PooledObject<Store> wrap(Store store) {
            return new DefaultPooledObject<>(store);
        }

        @Override
        public boolean validateObject(ConnectionKey key, PooledObject<Store> pooledObject) {
            // A connection counts as valid exactly while isConnected() is true.
            return pooledObject.getObject().isConnected();
        }

        @Override
        public void destroyObject(ConnectionKey key, PooledObject<Store> pooledObject) {
            Store store = pooledObject.getObject();
            // Close errors are only logged, so destruction still completes and the pool slot is
            // freed.
            if (store.isConnected()) {
                try {
                    store.close();
                } catch (MessagingException e) {
                    LOG.warn("Failed to close pooled store for {}: {}", key, e.getMessage());
                }
            }
        }
    }

    private static final class TransportFactory extends BaseKeyedPooledObjectFactory<ConnectionKey, Transport> {
        @Override
        public Transport create(ConnectionKey key) throws Exception {
            Properties props = new Properties();
            props.put("mail.smtp.host", key.host());
            props.put("mail.smtp.port", String.valueOf(key.port()));
            // Authentication is enabled so that connect sends the username and password.
            props.put("mail.smtp.auth", "true");
            if (key.ssl()) {
                // With ssl set, the session starts in plain text and must upgrade with STARTTLS;
                // a server that does not offer it is refused.
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.starttls.required", "true");
            }
            Session session = Session.getInstance(props);
            Transport transport = session.getTransport("smtp");
            transport.connect(key.host(), key.port(), key.username(), key.password());
            LOG.debug("Opened pooled connection: {}", key);
            return transport;
        }

        @Override
        public PooledObject<Transport> wrap(Transport transport) {
            return new DefaultPooledObject<>(transport);
        }

        @Override
        public boolean validateObject(ConnectionKey key, PooledObject<Transport> pooledObject) {
            return pooledObject.getObject().isConnected();
        }

        @Override
        public void destroyObject(ConnectionKey key, PooledObject<Transport> pooledObject) {
            Transport transport = pooledObject.getObject();
            if (transport.isConnected()) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    LOG.warn("Failed to close pooled transport for {}: {}", key, e.getMessage());
                }
            }
        }
    }
}
