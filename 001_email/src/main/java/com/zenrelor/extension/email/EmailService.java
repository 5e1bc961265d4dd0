/*
 * Carries out each mail operation by borrowing a pooled store or transport, keyed through
 * ConnectionKeyFactory, and running a callback on it. Receiving operations open a folder, work on
 * it and close it in a finally block through closeFolder; deleteEmail closes with expunge itself
 * first. Retrieval and polling branch on "receiving_protocol". IMAP searches a named mailbox with
 * MessageSearch and reports server UIDs, while POP3 reads every INBOX message. Polling also
 * records an MD5 digest of each raw message and uses the last digest from the previous call,
 * passed in a closure map, to return only messages after it.
 */
package com.zenrelor.extension.email;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailService {
    private static final Logger LOG = LoggerFactory.getLogger(EmailService.class);

    // Connection pool shared by all store and transport operations.
    private final MailConnectionPool pool = new MailConnectionPool();

    /**
     * SMTP is checked first, so an SMTP failure throws before the receiving side is tried. Any
     * protocol other than "imap" or "pop3", including a missing one, checks SMTP only. The
     * "success" response is reached only when no check threw.
     */
    public Map<String, Object> testConnection(Map<String, Object> connection) throws Exception {
        testSmtp(connection);

        String protocol = ConversionUtils.stringValue(connection.get("receiving_protocol"));
        if ("imap".equalsIgnoreCase(protocol)) {
            testImap(connection);
        } else if ("pop3".equalsIgnoreCase(protocol)) {
            testPop3(connection);
        }

        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        return response;
    }

    public Map<String, Object> listMailboxes(Map<String, Object> connection) throws Exception {
        return pool.withStore(ConnectionKeyFactory.imapKey(connection), store -> {
            Folder defaultFolder = store.getDefaultFolder();
            // The "*" pattern lists folders at every depth below the default folder, not just the
            // top level.
            Folder[] folders = defaultFolder.list("*");
            List<Map<String, Object>> mailboxes = new ArrayList<>();
            for (Folder folder : folders) {
                Map<String, Object> mailbox = new HashMap<>();
                mailbox.put("name", folder.getFullName());
                mailbox.put("delim", String.valueOf(folder.getSeparator()));
                List<String> attributes = new ArrayList<>();
                // A folder whose type lacks HOLDS_FOLDERS is reported with "\HasNoChildren"; all
                // others get an empty attribute list.
                if ((folder.getType() & Folder.HOLDS_FOLDERS) == 0) {
                    attributes.add("\\HasNoChildren");
                }
                mailbox.put("attributes", attributes);
                mailboxes.add(mailbox);
            }
            Map<String, Object> response = new HashMap<>();
            response.put("mailboxes", mailboxes);
            return response;
        });
    }

    public Map<String, Object> sendEmail(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        sendMimeMessage(connection, input, false);
        Map<String, Object> response = new HashMap<>();
        response.put("result", "Email sent successfully");
        return response;
    }

    public Map<String, Object> sendEmailWithAttachment(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        sendMimeMessage(connection, input, true);
        Map<String, Object> response = new HashMap<>();
        response.put("result", "Email with attachment(s) sent successfully");
        return response;
    }

    /**
     * Only "imap" (in any case) takes the IMAP path; every other value, including null, falls
     * through to POP3, which ignores input entirely.
     */
    public Map<String, Object> retrieveEmails(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        String protocol = ConversionUtils.stringValue(connection.get("receiving_protocol"));
        if ("imap".equalsIgnoreCase(protocol)) {
            return retrieveImapEmails(connection, input);
        }
        return retrievePop3Emails(connection);
    }

    public Map<String, Object> markEmailAsRead(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        return pool.withStore(ConnectionKeyFactory.imapKey(connection), store -> {
            Folder folder = null;
            try {
                folder = store.getFolder(ConversionUtils.stringValue(input.get("mailbox")));
                // READ_WRITE is required because setting the SEEN flag changes the message on the
                // server.
                folder.open(Folder.READ_WRITE);
                Message message = MessageSearch.getMessageByUid(folder, ConversionUtils.longValue(input.get("uid")));
                message.setFlag(Flags.Flag.SEEN, true);
                Map<String, Object> response = new HashMap<>();
                response.put("result", "Email UID " + input.get("uid") + " marked as read");
                return response;
            } finally {
                closeFolder(folder);
            }
        });
    }

    public Map<String, Object> deleteEmail(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        return pool.withStore(ConnectionKeyFactory.imapKey(connection), store -> {
            Folder folder = null;
            try {
                folder = store.getFolder(ConversionUtils.stringValue(input.get("mailbox")));
                folder.open(Folder.READ_WRITE);
                // The "uid" input is converted to a long and looked up as a server UID, so the
                // caller must pass a UID from this same mailbox.
                Message message = MessageSearch.getMessageByUid(folder, ConversionUtils.longValue(input.get("uid")));
                message.setFlag(Flags.Flag.DELETED, true);
                // close(true) expunges the deleted message and lets any failure propagate; the folder
                // is then nulled so the finally block doesn't close it again.
                folder.close(true);
                folder = null;
                Map<String, Object> response = new HashMap<>();
                response.put("result", "Email UID " + input.get("uid") + " deleted");
                return response;
            } finally {
                closeFolder(folder);
            }
        });
    }

    public Map<String, Object> pollNewEmails(Map<String, Object> connection, Map<String, Object> input, Map<String, Object> closure) throws Exception {
        // Copying the input lets the default criteria be added without changing the caller's map.
        // The "criteria" key is read only by the IMAP path, so POP3 polling ignores it.
        Map<String, Object> pollInput = new HashMap<>(input);
        if (!pollInput.containsKey("criteria") || ConversionUtils.blank(ConversionUtils.stringValue(pollInput.get("criteria")))) {
            pollInput.put("criteria", "UNSEEN");
        }

        String protocol = ConversionUtils.stringValue(connection.get("receiving_protocol"));
        List<Map<String, Object>> emailData;
        if ("imap".equalsIgnoreCase(protocol)) {
            emailData = pollImapEmails(connection, pollInput);
        } else {
            emailData = pollPop3Emails(connection);
        }

        // The closure may be null or lack "last_digest", and both cases mean a first poll that
        // returns every fetched message.
        String lastDigest = ConversionUtils.stringValue(closure == null ? null : closure.get("last_digest"));
        int startIndex = -1;
        if (!ConversionUtils.blank(lastDigest)) {
            // The first message whose digest equals the remembered one marks the cut point. Only
            // the messages after it are new.
            for (int i = 0; i < emailData.size(); i++) {
                if (lastDigest.equals(ConversionUtils.stringValue(emailData.get(i).get("digest")))) {
                    startIndex = i;
                    break;
                }
            }
        }

        // Given digests [a, b, c] and last_digest b, startIndex is 1 and only c is returned. If b
        // is no longer among the fetched messages, all three are returned again. If the remembered
        // digest is the last one, nothing is returned.
        List<Map<String, Object>> newEmails = startIndex >= 0
                ? new ArrayList<>(emailData.subList(startIndex + 1, emailData.size()))
                : new ArrayList<>(emailData);

        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> email : newEmails) {
            // Each event is a copy of the parsed email with uid and digest added, and these two
            // overwrite any keys of the same name from the parser.
            Map<String, Object> event = new HashMap<>((Map<String, Object>) email.get("parsed_email"));
            event.put("uid", email.get("uid"));
            event.put("digest", email.get("digest"));
            events.add(event);
        }

        Map<String, Object> nextPoll = new HashMap<>();
        // The next cursor is the digest of the newest event returned. With no events, the old
        // cursor is carried forward so a quiet poll doesn't reset it. With neither, next_poll
        // stays empty.
        if (!events.isEmpty()) {
            nextPoll.put("last_digest", events.get(events.size() - 1).get("digest"));
        } else if (!ConversionUtils.blank(lastDigest)) {
            nextPoll.put("last_digest", lastDigest);
        }

        Map<String, Object> response = new HashMap<>();
        response.put("events", events);
        response.put("next_poll", nextPoll);
        return response;
    }

    private void testSmtp(Map<String, Object> connection) throws Exception {
        // The callback does nothing, so the check consists only of withTransport obtaining and
        // releasing a transport, and any exception from that propagates to testConnection.
        pool.withTransport(ConnectionKeyFactory.smtpKey(connection), transport -> null);
    }

    private void testImap(Map<String, Object> connection) throws Exception {
        pool.withStore(ConnectionKeyFactory.imapKey(connection), store -> null);
    }

    private void testPop3(Map<String, Object> connection) throws Exception {
        pool.withStore(ConnectionKeyFactory.pop3Key(connection), store -> null);
    }

    private Map<String, Object> retrieveImapEmails(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        return pool.withStore(ConnectionKeyFactory.imapKey(connection), store -> {
            Folder folder = null;
            try {
                folder = store.getFolder(ConversionUtils.stringValue(input.get("mailbox")));
                folder.open(Folder.READ_ONLY);
                UIDFolder uidFolder = MessageSearch.asUidFolder(folder);
                Message[] messages = MessageSearch.searchMessages(folder, uidFolder, input);
                List<Map<String, Object>> emails = new ArrayList<>();
                for (Message message : messages) {
                    Map<String, Object> parsed = EmailParser.parseEmail(message);
                    // UIDs come from the folder's UIDFolder view rather than from message numbers,
                    // so they stay valid for later mark and delete calls.
                    parsed.put("uid", uidFolder.getUID(message));
                    emails.add(parsed);
                }
                Map<String, Object> response = new HashMap<>();
                response.put("emails", emails);
                return response;
            } finally {
                closeFolder(folder);
            }
        });
    }

    private Map<String, Object> retrievePop3Emails(Map<String, Object> connection) throws Exception {
        return pool.withStore(ConnectionKeyFactory.pop3Key(connection), store -> {
            Folder folder = null;
            try {
                // POP3 offers only INBOX, so the mailbox input is not consulted here.
                folder = store.getFolder("INBOX");
                folder.open(Folder.READ_ONLY);
                Message[] messages = folder.getMessages();
                List<Map<String, Object>> emails = new ArrayList<>();
                // Iterating from the last message to the first returns the emails in the reverse
                // of the folder's order.
                for (int i = messages.length - 1; i >= 0; i--) {
                    emails.add(EmailParser.parseEmail(messages[i]));
                }
                Map<String, Object> response = new HashMap<>();
                response.put("emails", emails);
                return response;
            } finally {
                closeFolder(folder);
            }
        });
    }

    private List<Map<String, Object>> pollImapEmails(Map<String, Object> connection, Map<String, Object> input) throws Exception {
        return pool.withStore(ConnectionKeyFactory.imapKey(connection), store -> {
            Folder folder = null;
            try {
                folder = store.getFolder(ConversionUtils.stringValue(input.get("mailbox")));
                folder.open(Folder.READ_ONLY);
                UIDFolder uidFolder = MessageSearch.asUidFolder(folder);
                Message[] messages = MessageSearch.searchMessages(folder, uidFolder, input);
                List<Map<String, Object>> emailData = new ArrayList<>();
                for (Message message : messages) {
                    // The digest is taken over the full raw message bytes, so two byte-identical
                    // messages share a digest and the first one found wins the cursor match.
                    byte[] raw = EmailParser.messageToBytes(message);
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("uid", uidFolder.getUID(message));
                    entry.put("digest", DigestUtils.md5Hex(raw));
                    entry.put("parsed_email", EmailParser.parseEmail(message));
                    emailData.add(entry);
                }
                return emailData;
            } finally {
                closeFolder(folder);
            }
        });
    }

    private List<Map<String, Object>> pollPop3Emails(Map<String, Object> connection) throws Exception {
        return pool.withStore(ConnectionKeyFactory.pop3Key(connection), store -> {
            Folder folder = null;
            try {
                folder = store.getFolder("INBOX");
                folder.open(Folder.READ_ONLY);
                Message[] messages = folder.getMessages();
                List<Map<String, Object>> emailData = new ArrayList<>();
                for (int i = 0; i < messages.length; i++) {
                    Message message = messages[i];
                    byte[] raw = EmailParser.messageToBytes(message);
                    Map<String, Object> entry = new HashMap<>();
                    // POP3 entries get their 1-based position in this listing as "uid", for
                    // example 1, 2 and 3 for three messages. This number describes only the
                    // current session's listing.
                    entry.put("uid", i + 1);
                    entry.put("digest", DigestUtils.md5Hex(raw));
                    entry.put("parsed_email", EmailParser.parseEmail(message));
                    emailData.add(entry);
                }
                return emailData;
            } finally {
                closeFolder(folder);
            }
        });
    }

    private void sendMimeMessage(Map<String, Object> connection, Map<String, Object> input, boolean withAttachments) throws Exception {
        pool.withTransport(ConnectionKeyFactory.smtpKey(connection), transport -> {
            // The message is built inside the callback, so build errors surface through the same
            // withTransport call as send errors.
            MimeMessage message = MimeMessageBuilder.build(connection, input, withAttachments);
            try {
                transport.sendMessage(message, message.getAllRecipients());
                return null;
            } catch (SendFailedException e) {
                // Rewrap with a readable summary of the failed recipients.
                throw new MessagingException(SendFailedFormatter.format(e), e);
            }
        });
    }

    private void closeFolder(Folder folder) {
        if (folder != null && folder.isOpen()) {
            try {
                // Closing with false leaves deleted-flagged messages in place. A close failure is
                // only logged, so it cannot replace the operation's result or its original
                // exception.
                folder.close(false);
            } catch (MessagingException e) {
                LOG.warn("Failed to close folder: {}", e.getMessage());
            }
        }
    }
}
