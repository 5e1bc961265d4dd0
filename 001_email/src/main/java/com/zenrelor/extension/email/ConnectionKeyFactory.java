/*
 * Builds the pool keys for IMAP, POP3 and SMTP from a loosely typed connection map, converting
 * every field through ConversionUtils. Each builder reads its own port and security flag, and one
 * well-known port turns the secure mode on even when the flag is false or absent. All three keys
 * carry the same username, password and clamped pool size, so the pool can tell apart connections
 * that differ in any of these. EmailService hands these keys to MailConnectionPool to borrow
 * stores and transports.
 */
package com.zenrelor.extension.email;

import java.util.Map;

final class ConnectionKeyFactory {
    private ConnectionKeyFactory() {
    }

    static ConnectionKey imapKey(Map<String, Object> connection) {
        int port = ConversionUtils.intValue(connection.get("imap_port"));
        // Port 993 implies implicit SSL (IMAPS) regardless of the explicit flag.
        boolean ssl = port == 993 || ConversionUtils.truthy(connection.get("imap_ssl"));
        // With port 143 and no "imap_ssl" flag, the key has protocol "imap" and ssl false. With
        // port 993, the protocol becomes "imaps" even if the flag says false.
        return new ConnectionKey(
                ssl ? "imaps" : "imap",
                ConversionUtils.stringValue(connection.get("imap_server")),
                port,
                ssl,
                ConversionUtils.stringValue(connection.get("username")),
                ConversionUtils.stringValue(connection.get("password")),
                maxPoolSize(connection)
        );
    }

    static ConnectionKey pop3Key(Map<String, Object> connection) {
        int port = ConversionUtils.intValue(connection.get("pop3_port"));
        // Port 995 implies implicit SSL (POP3S) regardless of the explicit flag.
        boolean ssl = port == 995 || ConversionUtils.truthy(connection.get("pop3_ssl"));
        return new ConnectionKey(
                ssl ? "pop3s" : "pop3",
                ConversionUtils.stringValue(connection.get("pop3_server")),
                port,
                ssl,
                ConversionUtils.stringValue(connection.get("username")),
                ConversionUtils.stringValue(connection.get("password")),
                maxPoolSize(connection)
        );
    }

    static ConnectionKey smtpKey(Map<String, Object> connection) {
        int port = ConversionUtils.intValue(connection.get("smtp_port"));
        // Port 587 (submission) implies STARTTLS regardless of the explicit flag.
        boolean tls = port == 587 || ConversionUtils.truthy(connection.get("smtp_tls"));
        // SMTP keeps the protocol name "smtp" in both modes, so STARTTLS is recorded only through
        // the boolean in the key.
        return new ConnectionKey(
                "smtp",
                ConversionUtils.stringValue(connection.get("smtp_server")),
                port,
                tls,
                ConversionUtils.stringValue(connection.get("username")),
                ConversionUtils.stringValue(connection.get("password")),
                maxPoolSize(connection)
        );
    }

    /**
     * Reads the optional "max_pool_size" advanced setting and clamps it via
     * {@link MailConnectionPool#clampPoolSize(Integer)}.
     */
    private static int maxPoolSize(Map<String, Object> connection) {
        Object advanced = connection.get("advanced");
        // When "advanced" is missing or not a map, raw stays null and the pool size falls back to
        // whatever clampPoolSize gives for null.
        Object raw = (advanced instanceof Map<?, ?> advancedMap) ? advancedMap.get("max_pool_size") : null;
        // A missing value or a blank string such as "" becomes null rather than being parsed, so
        // only real values reach intValue. For example, "5" becomes 5 before clamping.
        Integer value = (raw == null || ConversionUtils.blank(ConversionUtils.stringValue(raw)))
                ? null
                : ConversionUtils.intValue(raw);
        return MailConnectionPool.clampPoolSize(value);
    }
}
