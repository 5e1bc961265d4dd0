/*
 * Runs SQL for request maps against a DataSource that ConnectionService resolves from the same
 * payload, and answers with a ResponseEntity wrapping a map of success, data and error fields. The
 * three public entry points share one shape: check the required field (400 if absent), resolve the
 * data source (401 if null), then open one connection for the whole request. Queries and batches
 * go through executeSimpleQuery or executeParameterizedQuery, procedures through a
 * CallableStatement, and rows are read with processResultSet. Exceptions are caught at the entry
 * point and returned as a 500 carrying the message and exception class name.
 */
package com.zenrelor.extension.fabricsql.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.extension.fabricsql.ExtensionController;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the injected ConnectionService, so one instance can serve concurrent
 * requests; each call opens and closes its own Connection.
 */
@Service
public class SqlExecutionService {
    private static final Logger LOG = LoggerFactory.getLogger(SqlExecutionService.class);
    private final ObjectMapper objectMapper = ExtensionController.objectMapper;
    
    private final ConnectionService connectionService;
    
    /**
     * Spring supplies the ConnectionService through this single constructor; every public method
     * asks it for both the DataSource and the connection id.
     */
    public SqlExecutionService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }
    
    /**
     * Execute a SQL query with optional parameters
     */
    public ResponseEntity<Map<String, Object>> executeQuery(Map<String, Object> requestBody) {
        // A fresh map per call holds the response body; on success it carries success, data,
        // row_count, execution_time_ms and the echoed query.
        Map<String, Object> response = new HashMap<>();
        // The timer starts before validation and connection lookup, so execution_time_ms also
        // counts resolving the DataSource and opening the connection, not just the SQL.
        long startTime = System.currentTimeMillis();
        
        try {
            // The casts fail with ClassCastException if the payload holds another type, for
            // example timeout_seconds sent as a string; the outer catch then returns a 500 rather
            // than a 400.
            String sqlQuery = (String) requestBody.get("query");
            List<?> parameters = (List<?>) requestBody.get("parameters");
            Integer timeoutSeconds = (Integer) requestBody.get("timeout_seconds");
            
            if (sqlQuery == null) {
                response.put("success", false);
                response.put("error", "query is required");
                return ResponseEntity.badRequest().body(response);
            }
            
            // Both lookups read the same request body; the id is used only in the success log
            // line.
            DataSource dataSource = connectionService.getConnectionFromPayload(requestBody);
            String connectionId = connectionService.getConnectionIdFromPayload(requestBody);
            
            if (dataSource == null) {
                response.put("success", false);
                response.put("error", "No active connection. Please reconnect.");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }
            
            // Execute the query
            try (Connection conn = dataSource.getConnection()) {
                List<Map<String, Object>> results;
                
                // Execute with parameters if provided
                if (parameters != null && !parameters.isEmpty()) {
                    // A non-empty parameters list selects a PreparedStatement with positional
                    // binding; a null or empty list falls through to a plain Statement, so
                    // placeholders in the SQL with no parameters make the driver fail.
                    results = executeParameterizedQuery(conn, sqlQuery, parameters, timeoutSeconds);
                } else {
                    results = executeSimpleQuery(conn, sqlQuery, timeoutSeconds);
                }
                
                long executionTime = System.currentTimeMillis() - startTime;
                
                response.put("success", true);
                response.put("data", results);
                // row_count is the size of the returned list, so statements that return no result
                // set report 0 rather than an update count.
                response.put("row_count", results.size());
                response.put("execution_time_ms", executionTime);
                response.put("query", sqlQuery);
                
                LOG.info("Query executed successfully. Connection: {}, Rows: {}, Time: {}ms", 
                         connectionId, results.size(), executionTime);
                
                return ResponseEntity.ok(response);
            }
        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - startTime;
            // Passing the exception as the last argument lets SLF4J log the stack trace as well as
            // the formatted message.
            LOG.error("Error executing SQL query: {}", e.getMessage(), e);
            
            response.put("success", false);
            response.put("error", e.getMessage());
            response.put("error_type", e.getClass().getSimpleName());
            response.put("execution_time_ms", executionTime);
            
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }
    
    /**
     * Execute multiple SQL statements as a batch
     */
    public ResponseEntity<Map<String, Object>> executeBatch(Map<String, Object> requestBody) {
        Map<String, Object> response = new HashMap<>();
        long startTime = System.currentTimeMillis();
        
        try {
            // Each entry is expected to be a map with a query string and an optional parameters
            // list, shaped like a single executeQuery request.
            List<Map<String, Object>> statements = (List<Map<String, Object>>) requestBody.get("statements");
            Object txnValue = requestBody.get("use_transaction");
            // use_transaction accepts a JSON boolean or a string; "true" in any letter case
            // becomes true, and any other type, or absence, leaves null, which runs without a
            // transaction.
            Boolean useTransaction = null;
            if (txnValue instanceof Boolean) {
                useTransaction = (Boolean) txnValue;
            } else if (txnValue instanceof String) {
                useTransaction = Boolean.parseBoolean((String) txnValue);
            }
            Integer timeoutSeconds = (Integer) requestBody.get("timeout_seconds");
            
            if (statements == null || statements.isEmpty()) {
                response.put("success", false);
                response.put("error", "statements are required");
                return ResponseEntity.badRequest().body(response);
            }
            
            DataSource dataSource = connectionService.getConnectionFromPayload(requestBody);
            String connectionId = connectionService.getConnectionIdFromPayload(requestBody);
            
            if (dataSource == null) {
                response.put("success", false);
                response.put("error", "No active connection. Please reconnect.");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }
            
            // All statements share this single connection, so later statements see the effects of
            // earlier ones inside or outside a transaction.
            try (Connection conn = dataSource.getConnection()) {
                List<Map<String, Object>> results = new ArrayList<>();
                // The current auto-commit flag is saved so the finally block can put the
                // connection back in the state it was handed out in.
                boolean originalAutoCommit = conn.getAutoCommit();
                boolean rolledBack = false;
                
                try {
                    // Set transaction mode
                    if (Boolean.TRUE.equals(useTransaction)) {
                        conn.setAutoCommit(false);
                    }
                    
                    // Execute each statement
                    for (int i = 0; i < statements.size(); i++) {
                        // A null query here reaches executeSimpleQuery, whose exception is caught
                        // below and recorded as that statement's failure.
                        Map<String, Object> stmt = statements.get(i);
                        String query = (String) stmt.get("query");
                        List<?> parameters = (List<?>) stmt.get("parameters");
                        
                        // The per-statement catch keeps one failure from aborting the loop when no
                        // transaction is in use; each statement then gets its own entry in
                        // results, in order.
                        try {
                            List<Map<String, Object>> stmtResults;
                            
                            if (parameters != null && !parameters.isEmpty()) {
                                stmtResults = executeParameterizedQuery(conn, query, parameters, timeoutSeconds);
                            } else {
                                stmtResults = executeSimpleQuery(conn, query, timeoutSeconds);
                            }
                            
                            // Entries carry statement_index so a client can match results to
                            // statements even though only successes include data and row_count.
                            Map<String, Object> stmtResponse = new HashMap<>();
                            stmtResponse.put("statement_index", i);
                            stmtResponse.put("success", true);
                            stmtResponse.put("data", stmtResults);
                            stmtResponse.put("row_count", stmtResults.size());
                            stmtResponse.put("query", query);
                            
                            results.add(stmtResponse);
                            
                        } catch (Exception e) {
                            // Handle statement error
                            Map<String, Object> stmtResponse = new HashMap<>();
                            // A failed statement's entry carries the error message and exception
                            // class name in place of data and row_count.
                            stmtResponse.put("statement_index", i);
                            stmtResponse.put("success", false);
                            stmtResponse.put("error", e.getMessage());
                            stmtResponse.put("error_type", e.getClass().getSimpleName());
                            stmtResponse.put("query", query);
                            
                            results.add(stmtResponse);
                            
                            // If in transaction mode, rollback and stop
                            if (Boolean.TRUE.equals(useTransaction)) {
                                // In transaction mode the first failure rolls back all earlier
                                // statements and stops the loop, so results then holds entries
                                // only up to and including the failing index.
                                conn.rollback();
                                rolledBack = true;
                                LOG.warn("Batch transaction rolled back due to error in statement {}: {}", 
                                        i, e.getMessage());
                                break;
                            }
                        }
                    }
                    
                    // Commit if transaction mode
                    if (Boolean.TRUE.equals(useTransaction)) {
                        // Commit runs whenever transaction mode is on, once the loop has ended
                        // either normally or through the break above.
                        conn.commit();
                    }
                    
                } finally {
                    // Restore original autocommit setting
                    conn.setAutoCommit(originalAutoCommit);
                }
                
                long executionTime = System.currentTimeMillis() - startTime;
                
                // Without a transaction, success stays true even if some statements failed;
                // callers must inspect each entry's own success flag.
                response.put("success", !rolledBack);
                response.put("results", results);
                // statement_count is the number submitted, which after a rollback can exceed the
                // number of entries in results: with 5 statements and a failure at index 2,
                // results has 3 entries and statement_count is 5.
                response.put("statement_count", statements.size());
                response.put("execution_time_ms", executionTime);
                response.put("used_transaction", useTransaction);
                
                if (rolledBack) {
                    response.put("error", "Batch transaction rolled back");
                    // A rolled-back batch still returns the per-statement results alongside the
                    // error, but with status 500.
                    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
                }
                
                LOG.info("Batch executed successfully. Connection: {}, Statements: {}, Time: {}ms", 
                         connectionId, statements.size(), executionTime);
                
                return ResponseEntity.ok(response);
            }
        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - startTime;
            LOG.error("Error executing SQL batch: {}", e.getMessage(), e);
            
            response.put("success", false);
            response.put("error", e.getMessage());
            response.put("error_type", e.getClass().getSimpleName());
            response.put("execution_time_ms", executionTime);
            
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }
    
    /**
     * Execute a stored procedure
     */
    public ResponseEntity<Map<String, Object>> executeStoredProcedure(Map<String, Object> requestBody) {
        Map<String, Object> response = new HashMap<>();
        long startTime = System.currentTimeMillis();
        
        try {
            String procedureName = (String) requestBody.get("procedure_name");
            // Here parameters are maps with value and mode keys rather than bare values as in
            // executeQuery.
            List<Map<String, Object>> parameters = (List<Map<String, Object>>) requestBody.get("parameters");
            Integer timeoutSeconds = (Integer) requestBody.get("timeout_seconds");
            
            if (procedureName == null) {
                response.put("success", false);
                response.put("error", "procedure_name is required");
                return ResponseEntity.badRequest().body(response);
            }
            
            DataSource dataSource = connectionService.getConnectionFromPayload(requestBody);
            String connectionId = connectionService.getConnectionIdFromPayload(requestBody);
            
            if (dataSource == null) {
                response.put("success", false);
                response.put("error", "No active connection. Please reconnect.");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }
            
            try (Connection conn = dataSource.getConnection()) {
                // Build CALL statement
                String callSql = buildProcedureCall(procedureName, parameters);
                
                try (CallableStatement stmt = conn.prepareCall(callSql)) {
                    // Set timeout if provided
                    if (timeoutSeconds != null) {
                        // Applies to the whole procedure call; a null timeout leaves the driver
                        // default in place.
                        stmt.setQueryTimeout(timeoutSeconds);
                    }
                    
                    // Set parameters
                    if (parameters != null) {
                        for (int i = 0; i < parameters.size(); i++) {
                            Map<String, Object> param = parameters.get(i);
                            Object value = param.get("value");
                            // Mode strings are compared exactly, so a value other than IN, OUT or
                            // INOUT neither registers nor binds its placeholder.
                            String mode = (String) param.getOrDefault("mode", "IN"); // IN (default), OUT, INOUT
                            
                            if ("OUT".equals(mode) || "INOUT".equals(mode)) {
                                // Register output parameter
                                stmt.registerOutParameter(i + 1, Types.VARCHAR);
                            }
                            
                            if ("IN".equals(mode) || "INOUT".equals(mode)) {
                                // Set input value
                                stmt.setObject(i + 1, value);
                            }
                        }
                    }
                    
                    // Execute the procedure
                    boolean hasResultSet = stmt.execute();
                    
                    List<Map<String, Object>> results = new ArrayList<>();
                    List<Object> outputParams = new ArrayList<>();
                    
                    // Get result set if present
                    if (hasResultSet) {
                        // Only the first result set is read; further result sets or update counts
                        // from the procedure are not read here.
                        try (ResultSet rs = stmt.getResultSet()) {
                            results = processResultSet(rs);
                        }
                    }
                    
                    // Get output parameters
                    if (parameters != null) {
                        for (int i = 0; i < parameters.size(); i++) {
                            Map<String, Object> param = parameters.get(i);
                            // No default is applied here, but a missing mode yields null, which
                            // takes the else branch just as the IN default does when binding.
                            String mode = (String) param.get("mode");
                            
                            if ("OUT".equals(mode) || "INOUT".equals(mode)) {
                                Object outValue = stmt.getObject(i + 1);
                                outputParams.add(outValue);
                            } else {
                                // A null per input parameter keeps output_parameters aligned index
                                // for index with the request's parameters list: for modes IN, OUT,
                                // IN the list is [null, value, null].
                                outputParams.add(null);
                            }
                        }
                    }
                    
                    long executionTime = System.currentTimeMillis() - startTime;
                    
                    response.put("success", true);
                    response.put("data", results);
                    response.put("output_parameters", outputParams);
                    response.put("row_count", results.size());
                    response.put("execution_time_ms", executionTime);
                    response.put("procedure_name", procedureName);
                    
                    LOG.info("Stored procedure executed successfully. Connection: {}, Procedure: {}, Time: {}ms", 
                             connectionId, procedureName, executionTime);
                    
                    return ResponseEntity.ok(response);
                }
            }
        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - startTime;
            LOG.error("Error executing stored procedure: {}", e.getMessage(), e);
            
            response.put("success", false);
            response.put("error", e.getMessage());
            response.put("error_type", e.getClass().getSimpleName());
            response.put("execution_time_ms", executionTime);
            
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }
    
    /**
     * Execute a simple SQL query without parameters
     */
    private List<Map<String, Object>> executeSimpleQuery(Connection conn, String query, 
                                                         Integer timeoutSeconds) throws SQLException {
        // The Statement is closed by try-with-resources, which also closes any open ResultSet; the
        // caller's connection stays open for further statements.
        try (Statement stmt = conn.createStatement()) {
            // Set timeout if provided
            if (timeoutSeconds != null) {
                stmt.setQueryTimeout(timeoutSeconds);
            }
            
            // Execute and check whether a result set was returned
            boolean hasResultSet = stmt.execute(query);
            
            if (hasResultSet) {
                try (ResultSet rs = stmt.getResultSet()) {
                    return processResultSet(rs);
                }
            } else {
                // Non-SELECT query (INSERT, UPDATE, DELETE, etc.)
                // Return empty list
                return new ArrayList<>();
            }
        }
    }
    
    /**
     * Execute a parameterized SQL query
     */
    private List<Map<String, Object>> executeParameterizedQuery(Connection conn, String query, 
                                                                List<?> parameters, 
                                                                Integer timeoutSeconds) throws SQLException {
        // Binding through setObject leaves type conversion to the driver, based on each value's
        // Java type.
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            // Set timeout if provided
            if (timeoutSeconds != null) {
                stmt.setQueryTimeout(timeoutSeconds);
            }
            
            // Set parameters
            for (int i = 0; i < parameters.size(); i++) {
                // Parameters bind positionally in list order to ? markers, starting at index 1 as
                // JDBC requires; too many or too few values make the driver throw.
                stmt.setObject(i + 1, parameters.get(i));
            }
            
            // Execute query
            boolean hasResultSet = stmt.execute();
            
            if (hasResultSet) {
                try (ResultSet rs = stmt.getResultSet()) {
                    return processResultSet(rs);
                }
            } else {
                // Non-SELECT query
                return new ArrayList<>();
            }
        }
    }
    
    /**
     * Process a ResultSet and convert to List of Maps
     */
    private List<Map<String, Object>> processResultSet(ResultSet rs) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();
        // Metadata is read once before iterating, and the column count drives the inner loop for
        // every row.
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        
        // An empty result set yields an empty list, not null.
        while (rs.next()) {
            // Each row becomes a HashMap, so column order is not kept, and two columns with the
            // same label collapse into one key with the later column's value.
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                // getColumnLabel returns a column's alias when one is given, so SELECT id AS
                // user_id produces the key user_id.
                String columnName = metaData.getColumnLabel(i);
                // getObject returns driver-chosen Java types and null for SQL NULL, so rows may
                // hold null values.
                Object value = rs.getObject(i);
                row.put(columnName, value);
            }
            results.add(row);
        }
        
        return results;
    }
    
    /**
     * Build a stored procedure CALL statement
     */
    private String buildProcedureCall(String procedureName, List<Map<String, Object>> parameters) {
        StringBuilder sb = new StringBuilder();
        // Uses the JDBC escape syntax, which the driver translates into its native call form.
        sb.append("{call ").append(procedureName);
        
        // For procedure dbo.p with two parameters this yields {call dbo.p(?, ?)}; with a null or
        // empty list the parentheses are omitted, giving {call dbo.p}.
        if (parameters != null && !parameters.isEmpty()) {
            sb.append("(");
            for (int i = 0; i < parameters.size(); i++) {
                // The comma goes before every placeholder except the first, so there is no
                // trailing separator.
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("?");
            }
            sb.append(")");
        }
        
        sb.append("}");
        return sb.toString();
    }
}
