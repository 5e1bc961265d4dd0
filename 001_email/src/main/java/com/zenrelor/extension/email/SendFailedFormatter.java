/*
 * Flattens a SendFailedException into one "; "-separated message. The message holds the top
 * error's text, the SMTP command when there is one, and, along the getNextException chain, each
 * failed address and each message. appendUnique skips null, blank and repeated parts. When nothing
 * is collected, String.valueOf(error) is returned instead.
 */
package com.zenrelor.extension.email;

import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;

final class SendFailedFormatter {
    private SendFailedFormatter() {}

    static String format(SendFailedException error) {
        StringBuilder sb = new StringBuilder();
        Set<String> seen = new LinkedHashSet<>();
        appendUnique(sb, seen, error.getMessage());

        if (error instanceof SMTPSendFailedException smtpEx) {
            appendUnique(sb, seen, smtpEx.getCommand());
        }

        Exception chained = error.getNextException();
        // The walk continues only through MessagingExceptions. The first exception of another type
        // ends it and is added once below.
        while (chained instanceof MessagingException me) {
            if (me instanceof SMTPAddressFailedException afe && afe.getAddress() != null) {
                appendUnique(sb, seen, afe.getAddress().toString());
            }
            appendUnique(sb, seen, me.getMessage());
            chained = me.getNextException();
        }
        if (chained != null) {
            appendUnique(sb, seen, chained.getMessage());
        }

        if (sb.isEmpty()) {
            return String.valueOf(error);
        }
        return sb.toString();
    }

    private static void appendUnique(StringBuilder sb, Set<String> seen, String part) {
        // Set.add returns false for text already seen, so an identical message repeated along the
        // chain shows up only once.
        if (part == null || part.isBlank() || !seen.add(part)) {
            return;
        }
        if (!sb.isEmpty()) {
            sb.append("; ");
        }
        sb.append(part);
    }
}
