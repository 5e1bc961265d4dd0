/*
 * Runs the email extension inside the agent on a random port and drives every endpoint over HTTP
 * against an in-process GreenMail server with SMTP, POP3 and IMAP on dynamic ports and one mailbox
 * user. Each test seeds mail through GreenMail's SMTP or the send endpoints, then reads it back
 * through the retrieve, poll, mark and delete endpoints. The helpers build the connection block
 * and the JSON envelope each request needs. The tests rely on every test starting with an empty
 * mailbox, as the get(0) indexes and the received count show.
 */
package com.zenrelor.extension.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zenrelor.agent.Agent;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.context.ConfigurableApplicationContext;

/** Every endpoint of the email extension as the agent serves it, against GreenMail. */
class EmailExtensionTest {
    /**
     * Dynamic ports keep repeated runs from colliding; the user's login and password match what
     * connection() sends.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@example.com", "alice", "secret"));

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by all tests: started once before them and closed after the last.
     */
    private static ConfigurableApplicationContext agent;
    private static String baseUrl;

    @BeforeAll
    static void startAgent() {
        // Port 0 lets the embedded server pick a free port; the next line reads back the one it
        // bound.
        agent = Agent.start(ExtensionController.class, "email", Map.of("server.port", "0"));
        baseUrl = "http://127.0.0.1:" + agent.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    /**
     * Ports are given both as numbers and, for IMAP, as a numeric string, so every request also
     * checks that the extension accepts either form.
     */
    static Map<String, Object> connection(String receivingProtocol) {
        Map<String, Object> connection = new HashMap<>();
        connection.put("smtp_server", "127.0.0.1");
        connection.put("smtp_port", greenMail.getSmtp().getPort());
        connection.put("imap_server", "127.0.0.1");
        connection.put("imap_port", String.valueOf(greenMail.getImap().getPort()));
        connection.put("pop3_server", "127.0.0.1");
        connection.put("pop3_port", greenMail.getPop3().getPort());
        connection.put("receiving_protocol", receivingProtocol);
        connection.put("username", "alice");
        connection.put("password", "secret");
        return connection;
    }

    /**
     * Wraps input in the envelope that the input-taking endpoints read, declaring version 2 and
     * always using IMAP.
     */
    static Map<String, Object> postInput(String path, Map<String, Object> input) throws Exception {
        return post(path, Map.of("version", 2, "connection", connection("imap"), "input", input));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> post(String path, Object body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build();
        return JSON.readValue(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body(), Map.class);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> retrieve(String criteria, Object value) throws Exception {
        Map<String, Object> input = new HashMap<>(Map.of("mailbox", "INBOX", "criteria", criteria));
        input.put("criteria_value", value);
        return (List<Map<String, Object>>) postInput("/retrieve_emails", input).get("emails");
    }

    static List<Object> subjects(List<Map<String, Object>> emails) {
        return emails.stream().map(email -> email.get("subject")).toList();
    }

    /**
     * Delivers straight through GreenMail's SMTP to the one user, with a body of the subject plus
     * " body", so each subject identifies its message.
     */
    static void deliver(String subject, String from) {
        GreenMailUtil.sendTextEmail("alice@example.com", from, subject, subject + " body", greenMail.getSmtp().getServerSetup());
    }

    @Test
    void versionAnswersAndRejectsAnotherVersion() throws Exception {
        // An empty body to /version reports version 2; /test with version 3 must fail with a
        // message naming the supported version.
        assertEquals(Map.of("version", 2), post("/version", Map.of()));
        String error = (String) post("/test", Map.of("version", 3, "connection", connection("imap"))).get("error");
        assertTrue(error.contains("Extension version: 2"), error);
    }

    @Test
    void testChecksSmtpThenTheReceivingProtocol() throws Exception {
        // Each receiving protocol passes on its own; a bad password fails the POP3 login, and
        // asking for STARTTLS fails because the SMTP server cannot provide it.
        assertEquals(Map.of("success", true), post("/test", Map.of("connection", connection("imap"))));
        assertEquals(Map.of("success", true), post("/test", Map.of("connection", connection("pop3"))));
        Map<String, Object> wrongPassword = connection("pop3");
        wrongPassword.put("password", "wrong");
        assertTrue(post("/test", Map.of("connection", wrongPassword)).containsKey("error"));
        Map<String, Object> startTls = connection("imap");
        startTls.put("smtp_tls", true);
        assertTrue(post("/test", Map.of("connection", startTls)).containsKey("error"), "GreenMail's SMTP offers no STARTTLS");
    }

    @Test
    void listMailboxesShowsTheInbox() throws Exception {
        // A child folder is created so the listing has more than one entry, yet INBOX must still
        // come first, with no attributes.
        greenMail.getManagers().getImapHostManager().createMailbox(greenMail.getUserManager().getUser("alice"), "INBOX.sub");
        Map<String, Object> result = post("/list_mailboxes", Map.of("connection", connection("imap")));
        Map<String, Object> inbox = ((List<Map<String, Object>>) result.get("mailboxes")).get(0);
        assertEquals("INBOX", inbox.get("name"));
        assertEquals(List.of(), inbox.get("attributes"));
    }

    @Test
    void sendEmailReachesToCcAndBccInTextAndHtml() throws Exception {
        Map<String, Object> input = new HashMap<>(Map.of("from_email", "alice@example.com", "subject", "Hello", "body", "Hi there",
                "to_email", List.of(Map.of("email", "to@example.com")), "cc_email", List.of(Map.of("email", "cc@example.com")),
                "bcc_email", List.of(Map.of("email", "bcc@example.com"))));
        assertEquals("Email sent successfully", postInput("/send_email", input).get("result"));
        // The same input is sent again as HTML: putAll swaps subject and body and adds body_type.
        input.putAll(Map.of("subject", "Html", "body", "<b>Hi</b>", "body_type", "html"));
        postInput("/send_email", input);

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail stores one copy per recipient: 3 recipients times 2 sends gives 6, so
        // received[0] is the first text copy and received[3] the first HTML copy.
        assertEquals(6, received.length);
        assertEquals("Hi there", GreenMailUtil.getBody(received[0]));
        assertEquals(1, received[0].getRecipients(Message.RecipientType.CC).length);
        // The Bcc recipient got a copy, yet no Bcc header shows in it.
        assertEquals(null, received[0].getRecipients(Message.RecipientType.BCC));
        assertTrue(received[3].getContentType().startsWith("text/html"), received[3].getContentType());
    }

    @Test
    void sendEmailWithAttachmentComesBackWithTheSameBase64() throws Exception {
        // Three attachments cover plain Base64, content with a 0x hex prefix, and a 0x value that
        // is not valid hex; the mail goes to the sender's own box so it can be read back.
        Map<String, Object> input = Map.of("from_email", "alice@example.com", "subject", "Report", "body", "See attached",
                "to_email", List.of(Map.of("email", "alice@example.com")),
                "attachments", List.of(Map.of("filename", "report.pdf", "content", "JVBERi0xLjQKJeLjz9M="),
                        Map.of("filename", "hello.txt", "content", "0x48656c6c6f"), Map.of("filename", "raw.bin", "content", "0x//")));
        assertEquals("Email with attachment(s) sent successfully", postInput("/send_email_with_attachment", input).get("result"));

        // Only one message exists, so get(0) is the one just sent, and its text body is returned
        // apart from the attachments.
        Map<String, Object> email = retrieve("ALL", null).get(0);
        assertEquals("See attached", email.get("body"));
        Map<String, Object> attachment = ((List<Map<String, Object>>) email.get("attachments")).get(0);
        assertEquals("report.pdf", attachment.get("filename"));
        assertTrue(((String) attachment.get("content_type")).toLowerCase().startsWith("application/pdf"), (String) attachment.get("content_type"));
        // Base64 content survives the round trip unchanged.
        assertEquals("JVBERi0xLjQKJeLjz9M=", attachment.get("content"));
        // Attachments come back in sending order; the hex value returns as the Base64 of its
        // bytes, while 0x// returns exactly as sent.
        List<Object> hexThenBase64 = ((List<Map<String, Object>>) email.get("attachments")).subList(1, 3).stream().map(a -> a.get("content")).toList();
        assertEquals(List.of("SGVsbG8=", "0x//"), hexThenBase64);
    }

    @Test
    void retrieveEmailsByImapCriteriaAndByPop3NewestFirst() throws Exception {
        deliver("First", "carol@example.com");
        deliver("Second", "dave@example.com");

        // ALL lists in mailbox order, oldest first.
        assertEquals(List.of("First", "Second"), subjects(retrieve("ALL", null)));
        assertEquals(List.of("Second"), subjects(retrieve("FROM", "dave@example.com")));
        // The lower-case criteria name shows that matching on the name ignores case.
        assertEquals(List.of("First"), subjects(retrieve("subject", "First")));
        assertEquals(List.of("First", "Second"), subjects(retrieve("UNSEEN", null)));
        // SINCE takes a dd-MMM-yyyy date; a date far in the future matches nothing.
        assertEquals(List.of("First", "Second"), subjects(retrieve("SINCE", "01-Jan-2023")));
        assertEquals(List.of(), subjects(retrieve("SINCE", "2999-01-01")));
        // OR splits its value at the comma into two keys; NOT negates a single key.
        assertEquals(List.of("First", "Second"), subjects(retrieve("OR", "SUBJECT First, FROM dave@example.com")));
        assertEquals(List.of("Second"), subjects(retrieve("NOT", "SUBJECT First")));
        // The UID from one search feeds a UID search; an unused UID gives an empty list rather
        // than an error.
        Object secondUid = retrieve("SUBJECT", "Second").get(0).get("uid");
        assertEquals(List.of("Second"), subjects(retrieve("UID", secondUid)));
        assertEquals(List.of(), subjects(retrieve("UID", 999)));
        // from holds only the address text of the first sender.
        assertEquals("carol@example.com", retrieve("ALL", null).get(0).get("from"));

        // This request carries neither version nor input, and POP3 lists newest first, the reverse
        // of IMAP.
        Map<String, Object> pop3 = post("/retrieve_emails", Map.of("connection", connection("pop3")));
        assertEquals(List.of("Second", "First"), subjects((List<Map<String, Object>>) pop3.get("emails")));
    }

    @Test
    void markEmailAsReadTakesItOutOfUnseen() throws Exception {
        deliver("Read me", "carol@example.com");
        // The UID is read from a listing rather than assumed, since the server assigns it.
        Object uid = retrieve("ALL", null).get(0).get("uid");
        assertEquals("Email UID " + uid + " marked as read", postInput("/mark_email_as_read", Map.of("mailbox", "INBOX", "uid", uid)).get("result"));
        // Once marked, the message leaves UNSEEN and shows under SEEN; an unknown UID answers an
        // error naming that UID.
        assertEquals(List.of(), retrieve("UNSEEN", null));
        assertEquals(List.of("Read me"), subjects(retrieve("SEEN", null)));
        assertEquals("Email UID 999 not found", postInput("/mark_email_as_read", Map.of("mailbox", "INBOX", "uid", 999)).get("error"));
    }

    @Test
    void deleteEmailExpungesIt() throws Exception {
        deliver("Keep", "carol@example.com");
        deliver("Drop", "carol@example.com");
        Object uid = retrieve("SUBJECT", "Drop").get(0).get("uid");
        // The UID is sent as a string here and as a number below, so both forms are accepted; the
        // second delete fails because the message was expunged, not just flagged.
        assertEquals("Email UID " + uid + " deleted", postInput("/delete_email", Map.of("mailbox", "INBOX", "uid", String.valueOf(uid))).get("result"));
        assertEquals(List.of("Keep"), subjects(retrieve("ALL", null)));
        assertEquals("Email UID " + uid + " not found", postInput("/delete_email", Map.of("mailbox", "INBOX", "uid", uid)).get("error"));
    }

    @Test
    void pollNewEmailsReturnsOnlyMailAfterTheCursor() throws Exception {
        deliver("Old", "carol@example.com");
        // A mutable map, so the closure can be added for the second poll.
        Map<String, Object> body = new HashMap<>(Map.of("connection", connection("imap"), "input", Map.of("mailbox", "INBOX", "criteria", "ALL")));
        // Without a closure, the first poll returns every match as events.
        Map<String, Object> first = post("/poll_new_emails", body);
        assertEquals(List.of("Old"), subjects((List<Map<String, Object>>) first.get("events")));

        deliver("New", "carol@example.com");
        // Feeding next_poll back as the closure makes the next poll return only what arrived after
        // it.
        body.put("closure", first.get("next_poll"));
        Map<String, Object> second = post("/poll_new_emails", body);
        List<Map<String, Object>> events = (List<Map<String, Object>>) second.get("events");
        assertEquals(List.of("New"), subjects(events));
        // The new cursor holds the digest of the last event returned, so it moves forward with
        // each poll that finds mail.
        assertEquals(Map.of("last_digest", events.get(0).get("digest")), second.get("next_poll"));
        assertNotEquals(first.get("next_poll"), second.get("next_poll"));
    }

    @Test
    void unsupportedCriteriaAnswersAnError() throws Exception {
        // An unknown criteria name answers only an error map, with no emails key.
        Map<String, Object> result = postInput("/retrieve_emails", Map.of("mailbox", "INBOX", "criteria", "SHINY"));
        assertEquals(Map.of("error", "Unsupported search criteria: SHINY"), result);
        assertFalse(result.containsKey("emails"));
    }

    @Test
    void searchCriteriaRules() throws Exception {
        deliver("Dated", "carol@example.com");
        // A day with or without a leading zero, and an ISO date, are all accepted for SINCE.
        for (String date : List.of("1-Jan-2023", "01-Jan-2023", "2023-01-01")) {
            assertEquals(List.of("Dated"), subjects(retrieve("SINCE", date)), date);
        }
        // Month names must be capitalized; an all upper-case month is rejected with a hint.
        assertEquals("Invalid date for SINCE: '01-JAN-2023'. Use e.g. 01-Jan-2023", retrieveError("SINCE", "01-JAN-2023"));
        // ALL is refused as an operand of NOT and OR, a non-integer size fails for LARGER, and a
        // blank value counts as missing for FROM.
        assertEquals("NOT requires a search key other than ALL", retrieveError("NOT", "ALL"));
        assertEquals("OR requires two search keys other than ALL", retrieveError("OR", "SEEN,ALL"));
        assertEquals("Search criteria value for LARGER must be an integer", retrieveError("LARGER", "1.5"));
        assertEquals("Search criteria value is required for FROM", retrieveError("FROM", " "));
    }

    @Test
    void pollCursorRules() throws Exception {
        deliver("One", "carol@example.com");
        deliver("Two", "carol@example.com");
        // With no criteria given, the poll selects unseen mail, here both messages.
        Map<String, Object> body = new HashMap<>(Map.of("connection", connection("imap"), "input", Map.of("mailbox", "INBOX")));
        Map<String, Object> unseen = post("/poll_new_emails", body);
        assertEquals(List.of("One", "Two"), subjects((List<Map<String, Object>>) unseen.get("events")));

        // A digest that matches no message resets the cursor, so everything comes back again.
        body.put("closure", Map.of("last_digest", "gone"));
        assertEquals(List.of("One", "Two"), subjects((List<Map<String, Object>>) post("/poll_new_emails", body).get("events")));

        // A cursor already at the newest message yields no events and returns the same cursor
        // unchanged.
        body.put("closure", unseen.get("next_poll"));
        Map<String, Object> atEnd = post("/poll_new_emails", body);
        assertEquals(List.of(), atEnd.get("events"));
        assertEquals(unseen.get("next_poll"), atEnd.get("next_poll"));

        // A closure that is not a map is ignored, as if it were absent.
        body.put("closure", "not a map");
        assertEquals(2, ((List<?>) post("/poll_new_emails", body).get("events")).size());
    }

    /**
     * Map.of works here because a value is always given.
     */
    static String retrieveError(String criteria, String value) throws Exception {
        return (String) postInput("/retrieve_emails", Map.of("mailbox", "INBOX", "criteria", criteria, "criteria_value", value)).get("error");
    }
}
