/*
 * Runs the HL7 extension end to end inside the agent. Setup starts a local HTTP server as the
 * webhook and two agents: one whose MLLP listener port is also its remote port, so messages sent
 * through it loop back to its own listener, and one whose webhook and remote port are free ports
 * nobody binds. Tests call the endpoints with JSON over HTTP, read webhook posts from a queue that
 * all tests share, and also talk MLLP directly to the listeners with HAPI.
 */
package com.zenrelor.extension.hl7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;
import ca.uhn.hl7v2.util.Terser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zenrelor.agent.Agent;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The HL7 extension as the agent serves it. Its listener is its own MLLP peer, and it posts what it
 * receives to a webhook in this test.
 */
class Hl7ExtensionTest {
    /**
     * Segments are keyed by name, fields by zero-based field_N (so field_8 is MSH-9), components
     * by component_N, repetitions and repeating groups as arrays. After text-block and JSON
     * unescaping, field_1 holds ^~\&.
     */
    static final String MESSAGE = """
            {"MSH": {"field_0": "|", "field_1": "^~\\\\&", "field_2": {"component_0": "SENDER"},
                     "field_6": {"component_0": "20260101120000"}, "field_9": "MSG0001", "field_10": {"component_0": "P"},
                     "field_8": {"component_0": "ADT", "component_1": "A01", "component_2": "ADT_A01"}, "field_11": {"component_0": "2.5"}},
             "EVN": {"field_1": {"component_0": "20260101120000"}},
             "PID": {"field_2": [{"component_0": "12345"}, {"component_0": "67890"}],
                     "field_4": [{"component_0": {"component_0": "Doe"}, "component_1": "John"}]},
             "OBX": [{"field_1": "CE", "field_4": [{"component_0": "A", "component_1": "B", "component_3": "D"}]},
                     {"field_1": "ST", "field_4": ["plain"]}],
             "INSURANCE": [{"IN1": {"field_0": "1"}}, {"IN1": {"field_0": "2"}}]}""";
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Holds every body the webhook receives, in arrival order, across all tests; readers poll with
     * a timeout because the post comes from the listener rather than from the HTTP call under
     * test.
     */
    static final BlockingQueue<String> webhookBodies = new LinkedBlockingQueue<>();
    static HttpServer webhook;
    static ConfigurableApplicationContext agent;
    static ConfigurableApplicationContext unreachableAgent;
    /**
     * Used as both localPort and remotePort of the main agent, which is what makes send_message
     * reach this agent's own listener.
     */
    static int listenerPort;
    /**
     * Listener of the second agent, whose webhookURL points at a port no server in this test
     * binds, so its posts fail.
     */
    static int deadWebhookListenerPort;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose; the chosen port is read back through getAddress().getPort().
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/", exchange -> {
            webhookBodies.add(new String(exchange.getRequestBody().readAllBytes()));
            // Length -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webhook.start();
        listenerPort = freePort();
        // server.port 0 gives a random HTTP port, which post() later reads from local.server.port.
        // The /trigger path still reaches the handler because its context is "/".
        agent = Agent.start(ExtensionController.class, "hl7", Map.of("server.port", "0", "localPort", listenerPort,
                "webhookURL", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/trigger",
                "remoteHost", "127.0.0.1", "remotePort", listenerPort));
        deadWebhookListenerPort = freePort();
        // The three freePort() calls each probe a port that is then released and never bound here.
        unreachableAgent = Agent.start(ExtensionController.class, "unreachable", Map.of("server.port", "0",
                "localPort", deadWebhookListenerPort, "webhookURL", "http://127.0.0.1:" + freePort() + "/",
                "remoteHost", "127.0.0.1", "remotePort", freePort()));
    }

    @AfterAll
    static void stop() {
        agent.close();
        unreachableAgent.close();
        webhook.stop(0);
    }

    /**
     * Binding to port 0 and closing the socket yields a port that was free at probe time.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * HttpClient.send returns 4xx and 5xx responses without throwing, so callers can assert on
     * status codes.
     */
    static HttpResponse<String> post(ConfigurableApplicationContext context, String path, String body) throws Exception {
        String url = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + path;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always targets the main agent and parses the body as JSON.
     */
    static JsonNode postJson(String path, String body) throws Exception {
        return JSON.readTree(post(agent, path, body).body());
    }

    /**
     * Concatenates text, so message must already be valid JSON and messageType must need no
     * escaping.
     */
    static String sendRequest(String messageType, String message) {
        return "{\"model_version\": \"2.5\", \"message_type\": \"" + messageType + "\", \"message\": " + message + "}";
    }

    @Test
    void versionComesFromApplicationProperties() throws Exception {
        assertEquals(JSON.readTree("{\"version\": 1}"), postJson("/version", "{}"));
    }

    @Test
    void modelVersionsAreListedNewestFirst() throws Exception {
        assertEquals(JSON.readTree("{\"model_versions\": [{\"name\": \"2.5.1\"}, {\"name\": \"2.5\"}, {\"name\": \"2.4\"}, "
                + "{\"name\": \"2.3.1\"}, {\"name\": \"2.3\"}, {\"name\": \"2.2\"}, {\"name\": \"2.1\"}]}"), postJson("/model_versions", "{}"));
    }

    @Test
    void messageTypesListTheVersionsStructures() throws Exception {
        String types = postJson("/message_types", "{\"model_version\": \"2.5\"}").get("message_types").toString();
        // Matches on Jackson's compact serialization, which has no spaces after colons or commas.
        assertTrue(types.contains("{\"name\":\"ADT_A01\"}") && types.contains("{\"name\":\"ORU_R01\"}"), types);
    }

    @Test
    void messageSchemaDescribesGroupsSegmentsFieldsAndComposites() throws Exception {
        JsonNode schema = postJson("/message_schema", "{\"model_version\": \"2.5\", \"message_type\": \"ADT_A01\"}");
        JsonNode types = schema.get("types");
        assertEquals("ca.uhn.hl7v2.model.v25.message.ADT_A01", schema.get("message").get("type").asText());
        String structures = types.get("ca.uhn.hl7v2.model.v25.message.ADT_A01").get("structures").toString();
        assertTrue(structures.contains("{\"name\":\"INSURANCE\",\"required\":false,\"repeating\":true,\"type\":\"ca.uhn.hl7v2.model.v25.group.ADT_A01_INSURANCE\"}"), structures);
        assertEquals("group", types.get("ca.uhn.hl7v2.model.v25.group.ADT_A01_INSURANCE").get("kind").asText());
        // Index 4 is field_4, which is PID-5, matching the Patient Name label.
        JsonNode patientName = types.get("ca.uhn.hl7v2.model.v25.segment.PID").get("fields").get(4);
        assertEquals("{\"name\":\"field_4\",\"label\":\"Patient Name\",\"required\":true,\"max_cardinality\":0,"
                + "\"type\":\"ca.uhn.hl7v2.model.v25.datatype.XPN\"}", patientName.toString());
        JsonNode surname = types.get("ca.uhn.hl7v2.model.v25.datatype.XPN").get("components").get(0);
        assertEquals("FN", surname.get("simple_type_name").asText());
        assertEquals("FamilyName", surname.get("label").asText());
        assertEquals("composite", types.get("ca.uhn.hl7v2.model.v25.datatype.FN").get("kind").asText());
        assertEquals("string", types.get("ca.uhn.hl7v2.model.v25.datatype.ST").get("kind").asText());

        // message_schema answers an unknown type with 500, whereas send_message answers one with
        // 400.
        HttpResponse<String> unknown = post(agent, "/message_schema", "{\"model_version\": \"2.5\", \"message_type\": \"XYZ_Z99\"}");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().startsWith("{\"error\":\"Message type not found (modelVersion=2.5, messageType=XYZ_Z99)"), unknown.body());
    }

    @Test
    void sendMessageIsReceivedAcknowledgedAndPostedToTheWebhook() throws Exception {
        // The listener test also triggers webhook posts, so stale bodies are dropped before
        // polling for this one.
        webhookBodies.clear();
        HttpResponse<String> sent = post(agent, "/send_message", sendRequest("ADT_A01", MESSAGE));
        assertEquals(200, sent.statusCode(), sent.body());
        assertEquals("{}", sent.body());

        // Waits up to 10 seconds for the loopback: send_message encodes and sends over MLLP to the
        // agent's own listener, which then posts to the webhook.
        JsonNode posted = JSON.readTree(webhookBodies.poll(10, TimeUnit.SECONDS));
        assertEquals("hl7", posted.get("profile_name").asText());
        assertEquals("2.5", posted.get("model_version").asText());
        assertEquals("ADT_A01", posted.get("message_type").asText());
        // MSH-1 and MSH-2 are "|" and "^~\&", MSH-3 is SENDER, and MSH-4 to MSH-6 are empty.
        assertTrue(posted.get("raw_message").asText().startsWith("MSH|^~\\&|SENDER|||"), posted.get("raw_message").asText());
        // Tree equality ignores object key order, so the listener's JSON must match MESSAGE field
        // for field after the round trip.
        assertEquals(JSON.readTree(MESSAGE), posted.get("message"));
    }

    @Test
    void listenerAcknowledgesWithAaOrWithAeWhenTheWebhookIsDown() throws Exception {
        HapiContext context = new DefaultHapiContext();
        // Segments end in \r; PID|||42 puts 42 in PID-3, which the posted JSON shows as
        // field_2[0].component_0.
        Message message = context.getPipeParser().parse("MSH|^~\\&|SENDER||||20260101120000||ADT^A01^ADT_A01|MSG0002|P|2.5\rPID|||42\r");
        // AA is expected when the webhook post succeeds, and AE from the second agent, whose
        // webhook cannot be reached.
        assertEquals("AA", acknowledgment(context, listenerPort, message));
        assertEquals("\"42\"", JSON.readTree(webhookBodies.poll(10, TimeUnit.SECONDS)).get("message").get("PID").get("field_2").get(0).get("component_0").toString());
        assertEquals("AE", acknowledgment(context, deadWebhookListenerPort, message));
        context.close();
    }

    static String acknowledgment(HapiContext context, int port, Message message) throws Exception {
        // The false argument disables TLS; sendAndReceive blocks until the ack arrives, and MSA-1
        // carries its acknowledgment code.
        Message ack = context.newClient("127.0.0.1", port, false).getInitiator().sendAndReceive(message);
        return new Terser(ack).get("/MSA-1");
    }

    @Test
    void sendMessageErrorAnswers() throws Exception {
        HttpResponse<String> unknownType = post(agent, "/send_message", sendRequest("XYZ_Z99", "{}"));
        assertEquals(400, unknownType.statusCode());
        assertEquals("{\"error\":\"Could not find message type\"}", unknownType.body());
        HttpResponse<String> noVersion = post(agent, "/send_message", "{\"message_type\": \"ADT_A01\"}");
        assertEquals(400, noVersion.statusCode(), noVersion.body());
        // MSH field_2 is a composite in 2.5, so a bare string cannot be applied and the request
        // fails with 500.
        HttpResponse<String> stringForComposite = post(agent, "/send_message", sendRequest("ADT_A01", "{\"MSH\": {\"field_2\": \"SENDER\"}}"));
        assertEquals(500, stringForComposite.statusCode());
        assertTrue(stringForComposite.body().startsWith("{\"error\":\"Could not apply data: "), stringForComposite.body());
        // INSURANCE repeats, so it must be given as an array; an object fails.
        HttpResponse<String> objectForRepeatingGroup = post(agent, "/send_message", sendRequest("ADT_A01", "{\"INSURANCE\": {}}"));
        assertEquals(500, objectForRepeatingGroup.statusCode());
        // Nothing listens on the second agent's remotePort, so sending fails before any ack.
        HttpResponse<String> unreachable = post(unreachableAgent, "/send_message", sendRequest("ADT_A01", MESSAGE));
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().startsWith("{\"error\":\"Could not connect to remote host: "), unreachable.body());
    }

    @Test
    void jsonToMessageAndBack() throws Exception {
        // A null constructor argument is enough for the conversion methods; the package-visible
        // context field supplies the pipe parser.
        ExtensionController controller = new ExtensionController(null);
        ADT_A01 message = new ADT_A01();
        controller.setMessageData(message, new JSONObject(MESSAGE));
        String encoded = message.encode();
        // PID field_2's array becomes the repetitions 12345~67890. The nested component_0 under
        // the first name component yields Doe. The missing component_2 leaves A^B^^D. The two
        // INSURANCE entries become two IN1 segments.
        assertEquals("MSH|^~\\&|SENDER||||20260101120000||ADT^A01^ADT_A01|MSG0001|P|2.5\rEVN||20260101120000\r"
                + "PID|||12345~67890||Doe^John\rOBX||CE|||A^B^^D\rOBX||ST|||plain\rIN1|1\rIN1|2\r", encoded);
        // Parses the encoded text back and expects getMessageData to rebuild exactly the original
        // JSON.
        AbstractMessage parsed = (AbstractMessage) controller.context.getPipeParser().parse(encoded);
        assertEquals(JSON.readTree(MESSAGE), JSON.readTree(controller.getMessageData(parsed).toString()));
        // A message with no data set converts to null rather than to an empty object.
        assertEquals(null, controller.getMessageData(new ADT_A01()));
    }
}
