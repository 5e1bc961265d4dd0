/*
 * Checks two helpers directly, with no mail server. The first part covers how connection keys are
 * derived from the connection map: protocol, SSL, pool size and equality. The second covers how a
 * chain of send failures is summarized into one message.
 */
package com.zenrelor.extension.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import jakarta.mail.SendFailedException;
import jakarta.mail.internet.InternetAddress;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.junit.jupiter.api.Test;

class MailRulesTest {
    @Test
    void portsImplySslAndPoolSizeIsClamped() {
        // Ports 993 and 995 imply the SSL protocols imaps and pop3s, and with no advanced block
        // the pool size is 10; the test also expects SMTP on 587 to count as SSL.
        Map<String, Object> connection = new HashMap<>(Map.of("imap_server", "imap.example.com", "imap_port", 993,
                "pop3_port", "995", "smtp_port", 587, "username", "alice", "password", "secret"));
        assertEquals(new ConnectionKey("imaps", "imap.example.com", 993, true, "alice", "secret", 10), ConnectionKeyFactory.imapKey(connection));
        assertEquals("pop3s", ConnectionKeyFactory.pop3Key(connection).protocol());
        ConnectionKey smtp = ConnectionKeyFactory.smtpKey(connection);
        assertEquals("smtp", smtp.protocol());
        assertEquals(true, smtp.ssl());

        // Plain ports 143 and 110, and the string 25, give the non-SSL forms.
        connection.putAll(Map.of("imap_port", 143, "pop3_port", 110, "smtp_port", "25"));
        assertEquals("imap", ConnectionKeyFactory.imapKey(connection).protocol());
        assertEquals(false, ConnectionKeyFactory.smtpKey(connection).ssl());
        // Explicit flags then force SSL on those plain ports, whether given as a boolean or as a
        // string in any case.
        connection.putAll(Map.of("imap_ssl", "true", "pop3_ssl", true, "smtp_tls", "TRUE"));
        assertEquals("imaps", ConnectionKeyFactory.imapKey(connection).protocol());
        assertEquals("pop3s", ConnectionKeyFactory.pop3Key(connection).protocol());
        assertEquals(true, ConnectionKeyFactory.smtpKey(connection).ssl());

        // Pool sizes are clamped to 4 through 20: 2 becomes 4, 50 becomes 20, 12 stays, and a
        // blank value falls back to 10.
        for (Object[] sizes : new Object[][] {{2, 4}, {"50", 20}, {12, 12}, {" ", 10}}) {
            connection.put("advanced", Map.of("max_pool_size", sizes[0]));
            assertEquals(sizes[1], ConnectionKeyFactory.imapKey(connection).maxPoolSize());
        }
        // A non-map advanced value is ignored, keeping the default of 10.
        connection.put("advanced", "not a map");
        assertEquals(10, ConnectionKeyFactory.imapKey(connection).maxPoolSize());
        connection.put("password", "other");
        // Keys compare by every field, password included, so keys with different credentials are
        // unequal.
        assertNotEquals(ConnectionKeyFactory.imapKey(Map.of("imap_port", 993, "password", "secret")), ConnectionKeyFactory.imapKey(connection));
    }

    @Test
    void sendFailureSummaryJoinsDistinctMessagesInOrder() throws Exception {
        // The summary lists the top message, the failed command, the rejected address and the
        // nested server reply in that order, joined by semicolons.
        SMTPAddressFailedException rejected = new SMTPAddressFailedException(new InternetAddress("nobody@example.com"),
                "RCPT TO:<nobody@example.com>", 550, "550 5.1.1 No such user");
        SMTPSendFailedException failure = new SMTPSendFailedException("DATA", 554, "554 Transaction failed", rejected, null, null, null);
        assertEquals("554 Transaction failed; DATA; nobody@example.com; 550 5.1.1 No such user", SendFailedFormatter.format(failure));

        // A message repeated down the cause chain appears once, and a cause that is not a mail
        // exception still adds its message.
        SendFailedException repeated = new SendFailedException("Invalid Addresses", new SendFailedException("Invalid Addresses",
                new IllegalStateException("connection reset")));
        assertEquals("Invalid Addresses; connection reset", SendFailedFormatter.format(repeated));
        // With no message at all, the exception's class name is used.
        assertEquals("jakarta.mail.SendFailedException", SendFailedFormatter.format(new SendFailedException()));
    }
}
