/*
 * Turns the connection block of a request into a HikariCP data source. A pool is created the first
 * time a URL and credential triple is seen and reused after that. A second method renders the same
 * block as a log label.
 */
package com.zenrelor.extension.fabricsql.service;

import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

/** Keeps one pooled data source for each distinct connection named in a request body. */
@Service
public class ConnectionService {
    /**
     * Keyed by URL, username and password as strings; ConcurrentHashMap.computeIfAbsent builds at
     * most one pool per key, even under concurrent first requests.
     */
    private final Map<List<String>, HikariDataSource> dataSources = new ConcurrentHashMap<>();

    /** Returns null when the body has no connection or no jdbc_url. */
    public DataSource getConnectionFromPayload(Map<String, Object> payload) {
        Map<String, Object> connection = connection(payload);
        if (connection == null || connection.get("jdbc_url") == null) {
            return null;
        }
        // All three values form the key, so the same URL with other credentials gets its own pool.
        List<String> key = List.of(String.valueOf(connection.get("jdbc_url")),
                String.valueOf(connection.get("username")), String.valueOf(connection.get("password")));
        return dataSources.computeIfAbsent(key, k -> {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setJdbcUrl(String.valueOf(connection.get("jdbc_url")));
            // Username and password are cast, so a non-string value fails here with a
            // ClassCastException.
            dataSource.setUsername((String) connection.get("username"));
            dataSource.setPassword((String) connection.get("password"));
            return dataSource;
        });
    }

    /** Names the connection for the logs, without its password. */
    public String getConnectionIdFromPayload(Map<String, Object> payload) {
        Map<String, Object> connection = connection(payload);
        return connection == null ? null : connection.get("username") + "@" + connection.get("jdbc_url");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> connection(Map<String, Object> payload) {
        // Any non-map connection value, such as a string, is treated as absent.
        return payload.get("connection") instanceof Map<?, ?> connection ? (Map<String, Object>) connection : null;
    }
}
