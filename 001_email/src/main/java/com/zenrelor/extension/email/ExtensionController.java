/*
 * Exposes each email operation as a POST endpoint whose JSON body is unpacked and dispatched
 * through execute to one shared EmailService. execute checks the body's version, takes the
 * connection settings from a nested "connection" map or from the body itself, and takes the
 * arguments from the "input" map. Any exception becomes a 200 response carrying an "error" string
 * instead of a failure status. The SmartLifecycle methods here only log or report a fixed state.
 */
package com.zenrelor.extension.email;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExtensionController implements SmartLifecycle {
    private static final Logger LOG = LoggerFactory.getLogger(ExtensionController.class);
    // Requests carrying a different "version" are rejected.
    private static final Integer VERSION = 2;

    /**
     * A single service instance, and with it a single connection pool, is shared by every request
     * this controller handles.
     */
    private final EmailService emailService = new EmailService();

    public ExtensionController() {
        LOG.info("Extension Profile: email_custom");
    }

    @RequestMapping(path = "/version", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> version() {
        Map<String, Object> response = new HashMap<>();
        response.put("version", VERSION);
        return ResponseEntity.ok(response);
    }

    @RequestMapping(path = "/test", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> test(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked test");
        // Passing a null input key gives the operation an empty input map, since test and
        // list_mailboxes need only connection settings.
        return execute(body, null, (connection, input) -> emailService.testConnection(connection));
    }

    @RequestMapping(path = "/list_mailboxes", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> listMailboxes(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked list_mailboxes");
        return execute(body, null, (connection, input) -> emailService.listMailboxes(connection));
    }

    @RequestMapping(path = "/send_email", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> sendEmail(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked send_email");
        return execute(body, "input", (connection, input) -> emailService.sendEmail(connection, input));
    }

    @RequestMapping(path = "/send_email_with_attachment", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> sendEmailWithAttachment(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked send_email_with_attachment");
        return execute(body, "input", (connection, input) -> emailService.sendEmailWithAttachment(connection, input));
    }

    @RequestMapping(path = "/retrieve_emails", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> retrieveEmails(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked retrieve_emails");
        return execute(body, "input", (connection, input) -> emailService.retrieveEmails(connection, input));
    }

    @RequestMapping(path = "/mark_email_as_read", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> markEmailAsRead(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked mark_email_as_read");
        return execute(body, "input", (connection, input) -> emailService.markEmailAsRead(connection, input));
    }

    @RequestMapping(path = "/delete_email", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> deleteEmail(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked delete_email");
        return execute(body, "input", (connection, input) -> emailService.deleteEmail(connection, input));
    }

    @RequestMapping(path = "/poll_new_emails", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> pollNewEmails(@RequestBody Map<String, Object> body) {
        LOG.info("Invoked poll_new_emails");
        // The closure is read from the top level of the body, not from "input"; a missing or
        // non-map closure arrives as an empty map.
        return execute(body, "input", (connection, input) -> emailService.pollNewEmails(connection, input, extractClosure(body)));
    }

    /**
     * The order matters: version validation, then extraction, then the call. Any exception from
     * any of them, including a bad version, is turned into the same error response.
     */
    private ResponseEntity<Map<String, Object>> execute(Map<String, Object> body, String inputKey, EmailOperation operation) {
        try {
            validateVersion(body);
            Map<String, Object> connection = extractConnection(body);
            Map<String, Object> input = inputKey == null ? new HashMap<>() : extractInput(body, inputKey);
            Map<String, Object> result = operation.run(connection, input);
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            // Errors are returned as HTTP 200 with a flat "error" string; when the exception has no
            // message, its string form is used instead so the error is never null.
            String message = e.getMessage();
            if (message == null || message.isBlank()) {
                message = String.valueOf(e);
            }
            LOG.error("Email extension request failed: {}", message, e);
            Map<String, Object> response = new HashMap<>();
            response.put("error", message);
            return ResponseEntity.ok(response);
        }
    }

    private Map<String, Object> extractConnection(Map<String, Object> body) {
        // When "connection" is absent or not a map, the whole body serves as the connection
        // settings, so a flat body such as {"imap_server": ..., "version": 2} also works.
        if (body.containsKey("connection") && body.get("connection") instanceof Map<?, ?> connection) {
            return (Map<String, Object>) connection;
        }
        return body;
    }

    private Map<String, Object> extractInput(Map<String, Object> body, String inputKey) {
        Object input = body.get(inputKey);
        // A missing or non-map input yields an empty map rather than an error, leaving operations
        // to deal with the absent keys themselves.
        if (input instanceof Map<?, ?> inputMap) {
            return (Map<String, Object>) inputMap;
        }
        return new HashMap<>();
    }

    private Map<String, Object> extractClosure(Map<String, Object> body) {
        Object closure = body.get("closure");
        return closure instanceof Map<?, ?> closureMap ? (Map<String, Object>) closureMap : new HashMap<>();
    }

    private void validateVersion(Map<String, Object> body) {
        Object incomingVersion = body.get("version");
        // An absent version is accepted. The value is compared through its string form, so 2 and
        // "2" both pass, while a JSON number 2.0 becomes "2.0" and makes Integer.valueOf throw
        // NumberFormatException, which execute returns as an error.
        if (incomingVersion != null && !VERSION.equals(Integer.valueOf(String.valueOf(incomingVersion)))) {
            throw new IllegalStateException("Email extension is outdated. Extension version: " + VERSION + ". Please upgrade to extension version " + incomingVersion + ".");
        }
    }

    @Override
    public void start() {
        LOG.info("Starting Email extension controller");
    }

    @Override
    public void stop() {
        LOG.info("Stopping Email extension controller");
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    /**
     * Lets execute wrap every operation in the same validation and error handling while still
     * allowing checked exceptions from the mail calls.
     */
    @FunctionalInterface
    private interface EmailOperation {
        Map<String, Object> run(Map<String, Object> connection, Map<String, Object> input) throws Exception;
    }
}
