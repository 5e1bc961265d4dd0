/*
 * Builds an unsent MimeMessage from integration input. It sets sender, recipients, subject, the
 * current sent date and a Message-ID based on the connection's smtp_server, then fills in the
 * body. The body is plain text or HTML in UTF-8. When attachments are allowed and given, the body
 * becomes the first part of a multipart, followed by one part for each attachment map. Attachment
 * content is decoded from 0x-prefixed hex or Base64, and its MIME type is chosen from the filename
 * extension.
 */
package com.zenrelor.extension.email;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

final class MimeMessageBuilder {
    private MimeMessageBuilder() {}

    @SuppressWarnings("unchecked")
    static MimeMessage build(Map<String, Object> connection, Map<String, Object> input, boolean withAttachments)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(ConversionUtils.stringValue(input.get("from_email"))));
        // to_email is a list of maps, each with an "email" entry. toAddresses turns a null list
        // into an empty address array.
        message.setRecipients(Message.RecipientType.TO, toAddresses((List<Map<String, Object>>) input.get("to_email")));
        if (input.get("cc_email") != null) {
            message.setRecipients(Message.RecipientType.CC, toAddresses((List<Map<String, Object>>) input.get("cc_email")));
        }
        if (input.get("bcc_email") != null) {
            message.setRecipients(Message.RecipientType.BCC, toAddresses((List<Map<String, Object>>) input.get("bcc_email")));
        }
        message.setSubject(ConversionUtils.stringValue(input.get("subject")));
        message.setSentDate(new Date());
        message.setHeader("Message-ID", "<" + UUID.randomUUID() + "@" + ConversionUtils.stringValue(connection.get("smtp_server")).replace("smtp.", "") + ">");
        String bodyType = ConversionUtils.stringValue(input.get("body_type"));
        if (ConversionUtils.blank(bodyType)) {
            bodyType = "text";
        }
        // The multipart form is used only when the caller allows attachments and "attachments" is
        // a non-empty List. Otherwise the body is set straight on the message.
        if (withAttachments && input.get("attachments") instanceof List<?> attachments && !attachments.isEmpty()) {
            setMultipartContent(message, input, bodyType, attachments);
        } else if ("html".equalsIgnoreCase(bodyType)) {
            message.setContent(ConversionUtils.stringValue(input.get("body")), "text/html; charset=UTF-8");
        } else {
            message.setText(ConversionUtils.stringValue(input.get("body")), StandardCharsets.UTF_8.name());
        }
        // Works out the MIME headers from the content set above before the message is handed back.
        message.saveChanges();
        return message;
    }

    private static void setMultipartContent(MimeMessage message, Map<String, Object> input, String bodyType, List<?> attachments)
            throws Exception {
        MimeMultipart multipart = new MimeMultipart();
        // The text or HTML body always comes first, ahead of any attachment parts.
        MimeBodyPart bodyPart = new MimeBodyPart();
        if ("html".equalsIgnoreCase(bodyType)) {
            bodyPart.setContent(ConversionUtils.stringValue(input.get("body")), "text/html; charset=UTF-8");
        } else {
            bodyPart.setText(ConversionUtils.stringValue(input.get("body")), StandardCharsets.UTF_8.name());
        }
        multipart.addBodyPart(bodyPart);
        for (Object attachmentObj : attachments) {
            // Entries that are not maps are skipped without an error.
            if (!(attachmentObj instanceof Map<?, ?> attachment)) {
                continue;
            }
            MimeBodyPart attachmentPart = new MimeBodyPart();
            String filename = ConversionUtils.stringValue(attachment.get("filename"));
            byte[] content = decodeAttachmentContent(ConversionUtils.stringValue(attachment.get("content")));
            attachmentPart.setFileName(filename);
            // The decoded bytes are wrapped with a type picked from the filename, for example
            // "application/pdf" for "report.pdf".
            attachmentPart.setDataHandler(new DataHandler(new ByteArrayDataSource(content, mimeTypeForFilename(filename))));
            attachmentPart.setDisposition("attachment");
            multipart.addBodyPart(attachmentPart);
        }
        message.setContent(multipart);
    }

    private static InternetAddress[] toAddresses(List<Map<String, Object>> recipients) throws Exception {
        List<InternetAddress> addresses = new ArrayList<>();
        if (recipients == null) {
            return addresses.toArray(new InternetAddress[0]);
        }
        for (Map<String, Object> recipient : recipients) {
            // Each address is trimmed before parsing. InternetAddress throws AddressException for
            // text it cannot parse, which stops the build.
            addresses.add(new InternetAddress(ConversionUtils.stringValue(recipient.get("email")).trim()));
        }
        return addresses.toArray(new InternetAddress[0]);
    }

    private static byte[] decodeAttachmentContent(String content) {
        if (content == null) {
            // Missing content gives an empty attachment rather than an error.
            return new byte[0];
        }
        String trimmed = content.trim();
        // "0x" followed by hex digits is hex. Anything else, Base64 that starts with "0x"
        // included, is Base64.
        if (trimmed.startsWith("0x") && trimmed.substring(2).matches("(?:[0-9a-fA-F]{2})*")) {
            // Hex digits are read after the two-character prefix. "0x4142" gives two bytes, and a
            // bare "0x" matches zero pairs and gives an empty array. An odd digit count fails the
            // regex and is treated as Base64.
            return HexFormat.of().parseHex(trimmed, 2, trimmed.length());
        }
        return Base64.decodeBase64(trimmed);
    }

    private static String mimeTypeForFilename(String filename) {
        // The extension is taken after the last dot and lower-cased. "Scan.PDF" gives "pdf";
        // "archive.tar.gz" gives "gz", and a name without a dot gives "". Both of these fall to
        // application/octet-stream.
        String extension = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        return switch (extension) {
            case "pdf" -> "application/pdf";
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "txt" -> "text/plain";
            case "doc" -> "application/msword";
            case "zip" -> "application/zip";
            default -> "application/octet-stream";
        };
    }
}
