/*
 * Turns integration search input into JavaMail lookups on a folder. searchMessages answers
 * criteria UID with a direct UID fetch. Every other criteria goes to buildSearchTerm, and a null
 * term (ALL) fetches every message in the folder. buildSearchTerm maps each IMAP-style keyword to
 * a JavaMail term and checks values with requireValue, requireInt and parseDate. NOT and OR pass
 * their values back through parseKey, which re-enters buildSearchTerm, so keys can nest. Dates are
 * read as local midnight in the system default zone.
 */
package com.zenrelor.extension.email;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.UIDFolder;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.HeaderTerm;
import jakarta.mail.search.NotTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SentDateTerm;
import jakarta.mail.search.SizeTerm;
import jakarta.mail.search.SubjectTerm;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class MessageSearch {

    /** Formatters for user-supplied date strings; tried in order (first match wins). */
    private static final DateTimeFormatter[] DATE_FORMATS = {
            DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
    };

    private MessageSearch() {}

    /**
     * Throws a MessagingException instead of casting when the folder's store gives no UID access,
     * so callers get a readable error rather than a ClassCastException.
     */
    static UIDFolder asUidFolder(Folder folder) throws MessagingException {
        if (folder instanceof UIDFolder uidFolder) {
            return uidFolder;
        }
        throw new MessagingException("Folder does not support UID operations");
    }

    /**
     * A missing UID becomes an exception here, whereas the UID branch of searchMessages returns an
     * empty array for the same case.
     */
    static Message getMessageByUid(Folder folder, long uid) throws MessagingException {
        UIDFolder uidFolder = asUidFolder(folder);
        Message message = uidFolder.getMessageByUID(uid);
        if (message == null) {
            throw new MessagingException("Email UID " + uid + " not found");
        }
        return message;
    }

    static Message[] searchMessages(Folder folder, UIDFolder uidFolder, Map<String, Object> input)
            throws MessagingException {
        String criteria = ConversionUtils.stringValue(input.get("criteria"));
        // String.equalsIgnoreCase returns false for a null argument, so absent criteria falls
        // through to buildSearchTerm, which treats blank as ALL.
        if ("UID".equalsIgnoreCase(criteria)) {
            // criteria_value is read as a long UID. The result is wrapped so callers always get an
            // array, of length 0 or 1.
            Message message = uidFolder.getMessageByUID(ConversionUtils.longValue(input.get("criteria_value")));
            return message == null ? new Message[0] : new Message[]{message};
        }
        SearchTerm term = buildSearchTerm(input);
        // A null term comes only from ALL and means no filter, so the folder's full message list
        // is returned.
        return term == null ? folder.getMessages() : folder.search(term);
    }

    /**
     * Builds an IMAP search term from integration input. {@code criteria} defaults to
     * {@code ALL}; {@code UID} is handled separately in {@link #searchMessages}.
     */
    private static SearchTerm buildSearchTerm(Map<String, Object> input) throws MessagingException {
        String criteria = ConversionUtils.stringValue(input.get("criteria"));
        if (ConversionUtils.blank(criteria)) {
            criteria = "ALL";
        }
        String criteriaValue = ConversionUtils.stringValue(input.get("criteria_value"));
        // Upper-casing with Locale.ROOT lets "unseen" or "Unseen" match. Error messages still
        // quote the criteria as given.
        return switch (criteria.toUpperCase(Locale.ROOT)) {
            // Null stands for no filter. NOT and OR check for it, because negating or combining
            // ALL has no term to wrap.
            case "ALL" -> null;
            case "ANSWERED" -> flag(Flags.Flag.ANSWERED, true);
            case "UNANSWERED" -> flag(Flags.Flag.ANSWERED, false);
            case "DELETED" -> flag(Flags.Flag.DELETED, true);
            case "UNDELETED" -> flag(Flags.Flag.DELETED, false);
            case "FLAGGED" -> flag(Flags.Flag.FLAGGED, true);
            case "UNFLAGGED" -> flag(Flags.Flag.FLAGGED, false);
            case "SEEN" -> flag(Flags.Flag.SEEN, true);
            case "UNSEEN" -> flag(Flags.Flag.SEEN, false);
            case "RECENT" -> flag(Flags.Flag.RECENT, true);
            case "OLD" -> flag(Flags.Flag.RECENT, false);
            // NEW is RECENT and not yet SEEN, both as FlagTerms joined by AndTerm.
            case "NEW" -> new AndTerm(flag(Flags.Flag.RECENT, true), flag(Flags.Flag.SEEN, false));
            // The value-taking keys below fail through requireValue when criteria_value is blank.
            case "FROM" -> new FromStringTerm(requireValue(criteriaValue, criteria));
            case "TO" -> new RecipientStringTerm(Message.RecipientType.TO, requireValue(criteriaValue, criteria));
            case "CC" -> new RecipientStringTerm(Message.RecipientType.CC, requireValue(criteriaValue, criteria));
            case "BCC" -> new RecipientStringTerm(Message.RecipientType.BCC, requireValue(criteriaValue, criteria));
            case "SUBJECT" -> new SubjectTerm(requireValue(criteriaValue, criteria));
            case "BODY" -> new BodyTerm(requireValue(criteriaValue, criteria));
            case "TEXT" -> textTerm(requireValue(criteriaValue, criteria));
            // BEFORE compares with LT against local midnight of the given day, so that day is
            // excluded. SINCE uses GE, so its day is included.
            case "BEFORE" -> new ReceivedDateTerm(ComparisonTerm.LT, parseDate(criteriaValue, criteria));
            case "ON" -> onDay(false, parseDate(criteriaValue, criteria));
            case "SINCE" -> new ReceivedDateTerm(ComparisonTerm.GE, parseDate(criteriaValue, criteria));
            case "SENTBEFORE" -> new SentDateTerm(ComparisonTerm.LT, parseDate(criteriaValue, criteria));
            case "SENTON" -> onDay(true, parseDate(criteriaValue, criteria));
            case "SENTSINCE" -> new SentDateTerm(ComparisonTerm.GE, parseDate(criteriaValue, criteria));
            case "LARGER" -> new SizeTerm(ComparisonTerm.GT, requireInt(criteriaValue, criteria));
            case "SMALLER" -> new SizeTerm(ComparisonTerm.LT, requireInt(criteriaValue, criteria));
            // headerTerm runs its own requireValue, because it must also split the value into a
            // field name and a string.
            case "HEADER" -> headerTerm(criteriaValue);
            // A keyword is matched as a user flag: KEYWORD keeps messages that carry it and
            // UNKEYWORD keeps those without it.
            case "KEYWORD" -> new FlagTerm(new Flags(requireValue(criteriaValue, criteria)), true);
            case "UNKEYWORD" -> new FlagTerm(new Flags(requireValue(criteriaValue, criteria)), false);
            case "NOT" -> {
                SearchTerm inner = parseKey(requireValue(criteriaValue, criteria));
                if (inner == null) {
                    throw new MessagingException("NOT requires a search key other than ALL");
                }
                yield new NotTerm(inner);
            }
            case "OR" -> {
                // The split is at the first comma only, so "SEEN,OR FLAGGED,DELETED" gives left
                // SEEN and right "OR FLAGGED,DELETED". The right side can nest another OR; the
                // left side cannot hold a comma.
                String[] parts = requireValue(criteriaValue, criteria).split(",", 2);
                SearchTerm left = parseKey(parts[0]);
                // With no comma, the right side is the empty string, which parseKey receives and
                // rejects as a missing key.
                SearchTerm right = parseKey(parts.length > 1 ? parts[1] : "");
                if (left == null || right == null) {
                    throw new MessagingException("OR requires two search keys other than ALL");
                }
                yield new OrTerm(left, right);
            }
            // UID also lands here when it is reached through parseKey, for example NOT UID 5,
            // because only searchMessages handles UID.
            default -> throw new MessagingException("Unsupported search criteria: " + criteria);
        };
    }

    /** Parses a single IMAP search key (e.g. {@code UNSEEN} or {@code FROM foo@example.com}) into a term. */
    private static SearchTerm parseKey(String spec) throws MessagingException {
        // Blank keys are rejected here instead of falling to the ALL default in buildSearchTerm.
        // Otherwise NOT or OR with an empty side would quietly turn into ALL.
        String trimmed = spec.trim();
        if (ConversionUtils.blank(trimmed)) {
            throw new MessagingException("Search key is required");
        }
        Map<String, Object> nested = new HashMap<>();
        // The key splits at the first space, so "FROM foo bar" gives criteria FROM and value "foo
        // bar". A key with no space sets no criteria_value.
        int space = trimmed.indexOf(' ');
        if (space < 0) {
            nested.put("criteria", trimmed);
        } else {
            nested.put("criteria", trimmed.substring(0, space));
            nested.put("criteria_value", trimmed.substring(space + 1).trim());
        }
        return buildSearchTerm(nested);
    }

    /** IMAP {@code TEXT}: case-insensitive substring match over subject, body, and address headers. */
    private static SearchTerm textTerm(String value) {
        // The six terms are joined with OR, so a match in any one of these fields selects the
        // message.
        return new OrTerm(new SearchTerm[]{
                new SubjectTerm(value),
                new BodyTerm(value),
                new FromStringTerm(value),
                new RecipientStringTerm(Message.RecipientType.TO, value),
                new RecipientStringTerm(Message.RecipientType.CC, value),
                new RecipientStringTerm(Message.RecipientType.BCC, value)
        });
    }

    private static SearchTerm headerTerm(String criteriaValue) throws MessagingException {
        String value = requireValue(criteriaValue, "HEADER");
        // The split is at the first run of whitespace: "X-Priority 1" gives field "X-Priority" and
        // string "1". The string itself may contain spaces.
        String[] parts = value.split("\\s+", 2);
        if (parts.length < 2) {
            throw new MessagingException("HEADER requires '<field-name> <string>'");
        }
        return new HeaderTerm(parts[0], parts[1]);
    }

    /** IMAP {@code ON}: inclusive on the calendar day, implemented as {@code [day, next-day)}. */
    private static SearchTerm onDay(boolean sent, Date startOfDay) {
        // The next local midnight is found through LocalDate in the system zone, not by adding 24
        // hours, so a day that is 23 or 25 hours long across a DST change is still covered
        // exactly.
        Date next = Date.from(startOfDay.toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        SearchTerm ge = sent
                ? new SentDateTerm(ComparisonTerm.GE, startOfDay)
                : new ReceivedDateTerm(ComparisonTerm.GE, startOfDay);
        SearchTerm lt = sent
                ? new SentDateTerm(ComparisonTerm.LT, next)
                : new ReceivedDateTerm(ComparisonTerm.LT, next);
        return new AndTerm(ge, lt);
    }

    private static FlagTerm flag(Flags.Flag flag, boolean set) {
        return new FlagTerm(new Flags(flag), set);
    }

    /**
     * Returns the value trimmed. The error names the criteria, so a nested key such as FROM inside
     * OR reports FROM.
     */
    private static String requireValue(String criteriaValue, String criteria) throws MessagingException {
        if (ConversionUtils.blank(criteriaValue)) {
            throw new MessagingException("Search criteria value is required for " + criteria);
        }
        return criteriaValue.trim();
    }

    private static int requireInt(String criteriaValue, String criteria) throws MessagingException {
        // Only NumberFormatException is caught, so requireValue's own blank-value error passes
        // through unchanged. Values past the int range, such as 2147483648, also fail parseInt and
        // get the integer message.
        try {
            return Integer.parseInt(requireValue(criteriaValue, criteria));
        } catch (NumberFormatException e) {
            throw new MessagingException("Search criteria value for " + criteria + " must be an integer");
        }
    }

    /** Parses a user-supplied date (multiple accepted formats) into a {@link Date} at local midnight. */
    private static Date parseDate(String criteriaValue, String criteria) throws MessagingException {
        String value = requireValue(criteriaValue, criteria);
        // Each formatter is tried in turn until one parses. For example, "2023-01-15" fails both
        // day-month-year patterns and matches yyyy-MM-dd.
        for (DateTimeFormatter formatter : DATE_FORMATS) {
            try {
                LocalDate localDate = LocalDate.parse(value, formatter);
                // Local midnight in the system zone. onDay builds on this, and BEFORE and SINCE
                // compare against it.
                return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException ignored) {
                // try next format
            }
        }
        // Reached only after every format has failed. The trimmed value is quoted in the message.
        throw new MessagingException("Invalid date for " + criteria + ": '" + value + "'. Use e.g. 01-Jan-2023");
    }
}
