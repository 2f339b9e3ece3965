/*
 * Static helpers that share no state: collection defaulting, default super-user names, truncation
 * to a UTF-8 byte limit, payload hashing, parsing a name;value file, null-aware JSON reads, date
 * formatting and cron handling. The cron path runs normalizeCronExpression, then calculateNextRun,
 * which builds a readable delay text with defaultIfZero. The combined method returns a parse
 * failure as its message instead of throwing it.
 */
package com.garravan.irt.common.util;

import com.garravan.commons.HashBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;
import org.quartz.CronExpression;

@Slf4j
public class IrtUtils {

    @SafeVarargs
    public static <T> Set<T> linkedHashSet(T... items) {
        // Only an explicit null array lands here. A call with no arguments passes an empty array
        // and also gives an empty set. Duplicates are dropped and first-insertion order is kept.
        if (items == null) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /**
     * Null counts as empty, so a null list also yields defaultList.
     */
    public static <T> List<T> defaultIfEmpty(List<T> list, List<T> defaultList) {
        return CollectionUtils.isEmpty(list) ? defaultList : list;
    }

    public static <T> Set<T> defaultIfEmpty(Set<T> set, Set<T> defaultSet) {
        return CollectionUtils.isEmpty(set) ? defaultSet : set;
    }

    /**
     * Null and empty both give null; a non-empty list comes back as the same instance.
     */
    public static <T> List<T> nullIfEmpty(List<T> list) {
        return CollectionUtils.isEmpty(list) ? null : list;
    }

    public static <T> Set<T> nullIfEmpty(Set<T> set) {
        return CollectionUtils.isEmpty(set) ? null : set;
    }

    public static String getDefaultSuperUserNameForSingleOrganizationInstallation() {
        return "superUser";
    }

    public static String getDefaultSuperUserNameForMultiOrganizationInstallation(String organizationId) {
        // Hyphens are removed, e.g. organization id "a-b-c" gives "superUserabc".
        return "superUser" + StringUtils.removeAll(organizationId, "-");
    }

    /***
     * Truncates the input string so that its UTF-8 encoding takes at most maxBytes bytes.
     * A surrogate pair is counted as one 4-byte character and is never split.
     */
    public static String truncateWhenUTF8(String s, int maxBytes) {
        // Running total of UTF-8 bytes for the characters kept so far.
        int b = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);

            // UTF-8 byte length of the current character
            int skip = 0;
            int more;
            // A char in 0xD800–0xDFFF is taken as the first half of a surrogate pair and counted
            // as 4 bytes for the whole pair. Example: maxBytes 5 and "aé€" count 1 + 2 = 3 bytes,
            // and then € (3 bytes) would make 6, so the result is "aé".
            if (c <= 0x007f) {
                more = 1;
            } else if (c <= 0x07ff) {
                more = 2;
            } else if (c <= 0xd7ff) {
                more = 3;
            } else if (c <= 0xdfff) {
                more = 4;
                skip = 1;
            } else {
                more = 3;
            }

            // The check comes before adding, so the result never goes over maxBytes. A maxBytes of
            // 0 or less returns "" for any non-empty input.
            if (b + more > maxBytes) {
                return s.substring(0, i);
            }


            b += more;
            // Together with the loop's ++i, this moves past both halves of a pair, so the cut at i
            // never falls inside a pair.
            i += skip;
        }
        return s;
    }

    public static String getHashFromPayload(byte[] payload) {
        String encoding = "UTF-8";
        String stringifiedPayload;
        try {
            // The bytes are decoded to text before hashing, so the hash is taken over the decoded
            // string. Every Java platform supports UTF-8, so the catch exists only because this
            // constructor declares the checked exception.
            stringifiedPayload = new String(payload, encoding);
        } catch (UnsupportedEncodingException ex) {
            String message = String.format("Error occurred while computing hash of stringified bytes with encoding %s.", encoding);
            log.error(message, ex);
            throw new IllegalArgumentException(message, ex);
        }
        return HashBuilder.init()
                .append(stringifiedPayload)
                .build();
    }

    public static String trimStringAndReturnNullIfBlank(String string) {
        if (string != null) {
            // \h matches horizontal whitespace only, including non-breaking spaces. Leading and
            // trailing line breaks therefore stay, but a string made only of whitespace is still
            // blank and becomes null.
            string = string.replaceAll("(^\\h*)|(\\h*$)", "");
        }
        return StringUtils.defaultIfBlank(string, null);
    }

    public static Map<String, String> parseAnonymizationVariables(byte[] anonymizationVariablesFile) {
        Map<String, String> nameVariableToValueMap = new HashMap<>();
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            is = new ByteArrayInputStream(anonymizationVariablesFile);
            // With no charset given, InputStreamReader decodes using the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int lineNumber = 0;
            while ((line = bufferedReader.readLine()) != null) {
                lineNumber++;
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                List<String> anonymizationVariableEntries = new ArrayList<>(Arrays.asList(StringUtils.splitPreserveAllTokens(line, ";")));
                // splitPreserveAllTokens keeps empty tokens, so "a;" gives name "a" with an empty
                // value. "a" or "a;b;c" throws with the 1-based line number, and a later duplicate
                // name overwrites an earlier one.
                if (anonymizationVariableEntries.size() != 2) {
                    throw new IllegalArgumentException("Error occurred while parsing anonymization variables file. Line " + lineNumber + " contains wrong count of entries. Expected: 2. Actual: " + anonymizationVariableEntries.size());
                }
                if (StringUtils.isBlank(anonymizationVariableEntries.get(0))) {
                    throw new IllegalArgumentException("Error occurred while parsing anonymization variables file. Line " + lineNumber + " contains wrong variable name. Variable name must be not blank!");
                }
                nameVariableToValueMap.put(anonymizationVariableEntries.get(0), anonymizationVariableEntries.get(1));
            }
        } catch (IOException ex) {
            // An IOException is logged and not rethrown, so the entries parsed so far are
            // returned.
            log.error("Error occurred while parsing anonymization variables file.", ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                log.error("Error occurred while closing input stream.", ex);
            }
        }
        return nameVariableToValueMap;
    }

    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so both give null.
        // Other values are returned as their text.
        if (json.isNull(key)) {
            return null;
        } else {
            return json.optString(key, null);
        }
    }

    public static int optInt(JSONObject json, String key) {
        // Missing keys, JSON null and values that can't be read as a number all give 0, so 0 can't
        // be told apart from absence.
        if (json.isNull(key)) {
            return 0;
        } else {
            return json.optInt(key, 0);
        }
    }

    public static JSONObject optObject(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        } else {
            // Also null when the value is present but is not a JSON object.
            return json.optJSONObject(key);
        }
    }

    public static String getFormattedDate(Date date, String pattern) {
        String defaultPattern = "yyyy-MM-dd HH:mm a";

        if (StringUtils.isBlank(pattern)) {
            pattern = defaultPattern;
        }
        // FastDateFormat caches its instances and is thread-safe, so getting one per call is
        // cheap. The format is built before the null check, so an invalid pattern throws even for
        // a null date.
        FastDateFormat dateFormat = FastDateFormat.getInstance(pattern);
        if (date != null) {
            return dateFormat.format(date);
        } else {
            return "";
        }
    }

    public static String normalizeCronExpression(String cronExpr) {
        try {
            // Splits on single whitespace characters. In Quartz, field 3 is day-of-month and field
            // 5 is day-of-week.
            String[] splitted = cronExpr.split("\\s");
            // Quartz rejects an expression that sets both fields. When neither is "?", day-of-week
            // is replaced, e.g. "0 0 12 * * MON" becomes "0 0 12 * * ?".
            if (!splitted[3].equals("?") && !splitted[5].equals("?")) {
                splitted[5] = "?";
                cronExpr = StringUtils.join(splitted, " ");
            }
        } catch (Exception ex) {
            // A null input or one with fewer than six fields is only logged, and the input comes
            // back unchanged for CronExpression to report.
            log.warn("Error occurred while normalizing cron expression " + cronExpr + ": " + ex.getMessage());
        }
        return cronExpr;
    }

    public static String normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(String cronExpression) {
        try {
            return calculateNextRun(normalizeCronExpression(cronExpression));
        } catch (ParseException e) {
            // Invalid syntax also surfaces as a ParseException, so callers get either a delay text
            // such as "1d 2h" or an error message in the same string.
            return ExceptionUtils.getMessage(e);
        }
    }

    public static String calculateNextRun(String cronExpression) throws ParseException {
        CronExpression cron = new CronExpression(cronExpression);
        Date nextFireDate = cron.getNextValidTimeAfter(new Date());
        if (nextFireDate == null) {
            // An expression that only matches past times is reported like a syntax error, with
            // offset 0.
            throw new ParseException("Cron expression " + cronExpression + " has no future fire time.", 0);
        }
        // Integer division truncates to whole seconds. Example: 93784 s gives 1 day, 2 h, 3 m, 4
        // s. The day part is not wrapped.
        long secondsDelay = (nextFireDate.getTime() - (new Date()).getTime()) / 1000;
        long dayPart = secondsDelay / 24 / 60 / 60;
        long hoursPart = (secondsDelay / 60 / 60) % 24;
        long minutesPart = (secondsDelay / 60) % 60;
        long secondsPart = secondsDelay % 60;
        // Zero parts are left out, e.g. 3600 s gives "1h". trim removes the trailing space, and a
        // delay under one second gives "".
        return (defaultIfZero(dayPart, "d") + defaultIfZero(hoursPart, "h") + defaultIfZero(minutesPart, "m") + defaultIfZero(secondsPart, "s")).trim();
    }

    private static String defaultIfZero(long value, String postfix) {
        return value != 0 ? String.format("%s%s ", Long.toString(value), postfix) : "";
    }

    public static String joinIds(String id, String swcId) {
        // A null part appears as the text "null".
        return String.format("%s|%s", id, swcId);
    }

    /**
     * Example: [a, b, c] with maxItemsToJoin 2 gives "[a, b...]". A negative limit makes
     * Stream.limit throw.
     */
    public static String joinFirst(Collection<String> collection, int maxItemsToJoin) {
        return "[%s%s]".formatted(
                collection.stream().limit(maxItemsToJoin).collect(Collectors.joining(", ")),
                collection.size() > maxItemsToJoin ? "..." : ""
        );
    }

}
