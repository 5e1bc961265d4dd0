/*
 * Starts the SQL extension in the agent on a random port and drives its three endpoints over HTTP
 * against a MariaDB database. Before each test a two-row table is created, and after it the table
 * and any test procedure are dropped. Both steps go through the extension's own /execute_query
 * endpoint, so that endpoint must work for any test to run. The post helper fills in the shared
 * connection unless a test supplies its own, and it returns status and parsed body together for
 * one-step assertions.
 */
package com.zenrelor.extension.fabricsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.Agent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The SQL extension as the agent serves it, against the MariaDB that stands in for the Fabric SQL
 * endpoint. The database URL comes from the setting fabricsql.test.url.
 */
class FabricSqlExtensionTest {
    /**
     * Uses root with an empty password; the URL defaults to a local server on port 3306 when the
     * setting is absent.
     */
    private static final Map<String, Object> CONNECTION = Map.of(
            "jdbc_url", System.getProperty("fabricsql.test.url", "jdbc:mariadb://127.0.0.1:3306/test"),
            "username", "root", "password", "");
    private static ConfigurableApplicationContext agent;
    private static String baseUrl;

    @BeforeAll
    static void startAgent() {
        // Port 0 lets the server choose a free port, which the next line reads back.
        agent = Agent.start(ExtensionController.class, "fabricsql", Map.of("server.port", "0"));
        baseUrl = "http://127.0.0.1:" + agent.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    @BeforeEach
    void createTable() throws Exception {
        // Goes through the endpoint under test, so a broken execute_query fails every test here.
        sql("CREATE TABLE fabric_test (id INT PRIMARY KEY, name VARCHAR(20))");
        sql("INSERT INTO fabric_test VALUES (1, 'one'), (2, 'two')");
    }

    @AfterEach
    void dropTable() throws Exception {
        sql("DROP TABLE IF EXISTS fabric_test");
        // Dropped every time, since only one test creates the procedure.
        sql("DROP PROCEDURE IF EXISTS fabric_test_proc");
    }

    /**
     * Record equality compares status and body at once, as the error test does.
     */
    record Answer(int status, Map<String, Object> body) {}

    @SuppressWarnings("unchecked")
    static Answer post(String path, Map<String, Object> fields) throws Exception {
        Map<String, Object> body = new HashMap<>(fields);
        // putIfAbsent lets a test pass its own connection, valid or not.
        body.putIfAbsent("connection", CONNECTION);
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(ExtensionController.objectMapper.writeValueAsString(body))).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The body is parsed whatever the status, so error bodies can be checked.
        return new Answer(response.statusCode(), new ObjectMapper().readValue(response.body(), Map.class));
    }

    static Object sql(String query) throws Exception {
        Answer answer = post("/execute_query", Map.of("query", query));
        assertEquals(200, answer.status(), String.valueOf(answer.body()));
        return answer.body().get("data");
    }

    @Test
    void executeQuerySelectsWithAndWithoutParameters() throws Exception {
        // Each row comes back as a map from column name to value, with integers as JSON numbers.
        assertEquals(List.of(Map.of("id", 1, "name", "one"), Map.of("id", 2, "name", "two")), sql("SELECT * FROM fabric_test ORDER BY id"));
        // The ? placeholder takes the parameters in order; row_count counts the returned rows,
        // here 1.
        Answer answer = post("/execute_query", Map.of("query", "SELECT name FROM fabric_test WHERE id = ?", "parameters", List.of(2), "timeout_seconds", 5));
        assertEquals(List.of(Map.of("name", "two")), answer.body().get("data"));
        assertEquals(1, answer.body().get("row_count"));
        // SLEEP(5) takes at least 5 seconds, past the 1-second timeout, so the query answers 500.
        assertEquals(500, post("/execute_query", Map.of("query", "SELECT SLEEP(5) FROM fabric_test", "timeout_seconds", 1)).status());
        // A statement without a result set returns an empty data list, and its change is visible
        // to the next query.
        assertEquals(List.of(), sql("UPDATE fabric_test SET name = 'uno' WHERE id = 1"));
        assertEquals(List.of(Map.of("name", "uno")), sql("SELECT name FROM fabric_test WHERE id = 1"));
    }

    @Test
    void executeBatchRollsBackAndStopsOnlyInATransaction() throws Exception {
        // The middle statement fails on a table that does not exist; the other two are valid.
        List<Map<String, Object>> statements = List.of(
                Map.of("query", "INSERT INTO fabric_test VALUES (?, ?)", "parameters", List.of(3, "three")),
                Map.of("query", "INSERT INTO missing_table VALUES (1)"),
                Map.of("query", "INSERT INTO fabric_test VALUES (4, 'four')"));
        // In a transaction the batch stops at the failure, so results hold 2 entries, and it rolls
        // back, so the first insert is gone and the count stays 2.
        Answer inTransaction = post("/execute_batch", Map.of("statements", statements, "use_transaction", true));
        assertEquals(500, inTransaction.status());
        assertEquals(false, inTransaction.body().get("success"));
        List<Map<String, Object>> results = (List<Map<String, Object>>) inTransaction.body().get("results");
        assertEquals(2, results.size());
        assertEquals(false, results.get(1).get("success"));
        assertEquals("SQLSyntaxErrorException", results.get(1).get("error_type"));
        assertEquals(List.of(Map.of("n", 2)), sql("SELECT count(*) AS n FROM fabric_test"));

        // use_transaction given as the string false turns transactions off: all 3 statements run,
        // and rows 3 and 4 stay despite the failure between them.
        Answer withoutTransaction = post("/execute_batch", Map.of("statements", statements, "use_transaction", "false"));
        assertEquals(3, ((List<?>) withoutTransaction.body().get("results")).size());
        assertEquals(List.of(Map.of("id", 3), Map.of("id", 4)), sql("SELECT id FROM fabric_test WHERE id > 2 ORDER BY id"));
    }

    @Test
    void executeStoredProcedureReturnsOutputParametersAndData() throws Exception {
        // The procedure sets an OUT value, doubles an INOUT value and returns a result set.
        sql("CREATE PROCEDURE fabric_test_proc(IN wanted INT, OUT found VARCHAR(20), INOUT doubled INT) "
                + "BEGIN SELECT name INTO found FROM fabric_test WHERE id = wanted; SET doubled = doubled * 2; "
                + "SELECT id FROM fabric_test ORDER BY id; END");
        // Parameters are listed in call order with their mode; OUT needs no value.
        Answer answer = post("/execute_stored_procedure", Map.of("procedure_name", "fabric_test_proc", "parameters", List.of(
                Map.of("mode", "IN", "value", 2), Map.of("mode", "OUT"), Map.of("mode", "INOUT", "value", 21))));
        assertEquals(200, answer.status(), String.valueOf(answer.body()));
        assertEquals(List.of(Map.of("id", 1), Map.of("id", 2)), answer.body().get("data"));
        // output_parameters has one slot per parameter: the IN slot is null, OUT holds the name
        // for id 2, and INOUT holds 21 doubled, 42.
        assertEquals(List.of("two", 42), ((List<?>) answer.body().get("output_parameters")).subList(1, 3));
        assertEquals(null, ((List<?>) answer.body().get("output_parameters")).get(0));
    }

    @Test
    void errorsAnswerBadRequestUnauthorizedAndServerError() throws Exception {
        // A missing required field answers 400 with a message naming it; an empty statements list
        // counts as missing.
        assertEquals(new Answer(400, Map.of("success", false, "error", "query is required")), post("/execute_query", Map.of()));
        assertEquals(new Answer(400, Map.of("success", false, "error", "statements are required")), post("/execute_batch", Map.of("statements", List.of())));
        assertEquals(new Answer(400, Map.of("success", false, "error", "procedure_name is required")), post("/execute_stored_procedure", Map.of()));
        // An empty connection map, a string instead of a map, or a map without jdbc_url all yield
        // no data source and answer 401.
        Map<String, Object> noConnection = Map.of("success", false, "error", "No active connection. Please reconnect.");
        assertEquals(new Answer(401, noConnection), post("/execute_query", Map.of("query", "SELECT 1", "connection", Map.of())));
        assertEquals(new Answer(401, noConnection), post("/execute_batch", Map.of("statements", List.of(Map.of("query", "SELECT 1")), "connection", "none")));
        assertEquals(401, post("/execute_stored_procedure", Map.of("procedure_name", "p", "connection", Map.of("username", "root"))).status());

        // A SQL error answers 500 with error_type set to the exception's simple class name; an
        // unknown procedure also answers 500.
        Answer badSql = post("/execute_query", Map.of("query", "SELEC 1"));
        assertEquals(500, badSql.status());
        assertEquals("SQLSyntaxErrorException", badSql.body().get("error_type"));
        assertEquals(500, post("/execute_stored_procedure", Map.of("procedure_name", "no_such_proc")).status());
    }
}
