/*
 * Exposes three POST endpoints that run a single query, a batch of statements or a stored
 * procedure. Spring binds each JSON body to a map, and the SQL service validates and runs it. The
 * status code and body of the service's ResponseEntity go back to the caller as the reply.
 */
package com.zenrelor.extension.fabricsql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.extension.fabricsql.service.SqlExecutionService;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/** Each endpoint hands the JSON body to the service and returns its answer as it is. */
@Controller
public class ExtensionController {
    /**
     * Public and static so other code, the tests among it, can serialize JSON the same way.
     */
    public static final ObjectMapper objectMapper = new ObjectMapper();

    private final SqlExecutionService sqlExecutionService;

    /**
     * Spring supplies the service through this constructor.
     */
    public ExtensionController(SqlExecutionService sqlExecutionService) {
        this.sqlExecutionService = sqlExecutionService;
    }

    @RequestMapping(path = "/execute_query", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> executeQuery(@RequestBody Map<String, Object> body) {
        return sqlExecutionService.executeQuery(body);
    }

    @RequestMapping(path = "/execute_batch", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> executeBatch(@RequestBody Map<String, Object> body) {
        return sqlExecutionService.executeBatch(body);
    }

    @RequestMapping(path = "/execute_stored_procedure", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> executeStoredProcedure(@RequestBody Map<String, Object> body) {
        return sqlExecutionService.executeStoredProcedure(body);
    }
}
