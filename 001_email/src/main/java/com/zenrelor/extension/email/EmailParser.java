/*
 * Converts a received message into a plain map of headers, one text or HTML body and Base64
 * attachments, and can also serialize a whole message to bytes. parseEmail reads the header fields
 * directly, then hands the message to collectParts. collectParts walks nested multiparts depth
 * first and fills a shared body map and attachment list in part order. The first plain part and
 * the first HTML part win, and a part counts as an attachment before its MIME type is checked.
 */
package com.zenrelor.extension.email;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/** Turns a received message into the map that the retrieve and poll operations return. */
final class EmailParser {
    private EmailParser() {}

    static Map<String, Object> parseEmail(Message message) throws Exception {
        Map<String, Object> email = new HashMap<>();
        Address[] from = message.getFrom();
        // Only the first sender is kept; a missing or empty From header gives null rather than an
        // empty list.
        email.put("from", from == null || from.length == 0 ? null : from[0].toString());
        email.put("to", addresses(message.getRecipients(Message.RecipientType.TO)));
        email.put("cc", addresses(message.getRecipients(Message.RecipientType.CC)));
        email.put("subject", message.getSubject());
        // Falls back to the received date when no sent date exists; the result is written as an
        // ISO-8601 instant string.
        Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        email.put("date", date == null ? null : date.toInstant().toString());
        Map<String, String> bodies = new HashMap<>();
        List<Map<String, Object>> attachments = new ArrayList<>();
        collectParts(message, bodies, attachments);
        // A plain text body is preferred over its HTML alternative.
        String bodyType = bodies.containsKey("text") ? "text" : "html";
        // With neither a text nor an HTML part found, body is null while body_type still reads
        // html.
        email.put("body", bodies.get(bodyType));
        email.put("body_type", bodyType);
        email.put("attachments", attachments);
        return email;
    }

    /**
     * Writes the full message in its wire form, headers included.
     */
    static byte[] messageToBytes(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /**
     * A null recipient array becomes an empty list, so to and cc are never null, unlike from.
     */
    private static List<String> addresses(Address[] addresses) {
        List<String> result = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                result.add(address.toString());
            }
        }
        return result;
    }

    private static void collectParts(Part part, Map<String, String> bodies, List<Map<String, Object>> attachments) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), bodies, attachments);
            }
        } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
            // A text part that has a file name lands here and not among the bodies, because this
            // branch is tested first.
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("filename", part.getFileName());
            attachment.put("content_type", part.getContentType());
            // The part's input stream gives the transfer-decoded bytes, so this Base64 is of the
            // raw file content whatever encoding it travelled in.
            attachment.put("content", Base64.encodeBase64String(part.getInputStream().readAllBytes()));
            attachments.add(attachment);
        } else if (part.isMimeType("text/plain")) {
            // putIfAbsent keeps the first text part met in depth-first order and drops any later
            // one.
            bodies.putIfAbsent("text", String.valueOf(part.getContent()));
        } else if (part.isMimeType("text/html")) {
            bodies.putIfAbsent("html", String.valueOf(part.getContent()));
        }
    }
}
