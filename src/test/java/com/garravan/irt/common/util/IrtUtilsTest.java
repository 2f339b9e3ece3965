/*
 * Checks the shared static helpers: byte-limited UTF-8 truncation, cron normalization and next-run
 * description, parsing of semicolon-separated anonymization variables, payload hashing,
 * null-tolerant JSON reads and small collection and string utilities. Each test calls a helper
 * directly with fixed input, so the tests share no state.
 */
package com.garravan.irt.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IrtUtilsTest {

    @Test
    void truncationKeepsWholeUtf8CharactersAndSurrogatePairs() {
        // Limits count UTF-8 bytes: a is 1, é 2 and € 3, so 5 bytes keep aé; the emoji is a 4-byte
        // surrogate pair, kept whole at 5 bytes and dropped entirely at 4 rather than split.
        assertThat(IrtUtils.truncateWhenUTF8("aé€", 5)).isEqualTo("aé");
        assertThat(IrtUtils.truncateWhenUTF8("a\uD83D\uDE00b", 4)).isEqualTo("a");
        assertThat(IrtUtils.truncateWhenUTF8("a\uD83D\uDE00b", 5)).isEqualTo("a\uD83D\uDE00");
        assertThat(IrtUtils.truncateWhenUTF8("abc", 10)).isEqualTo("abc");
    }

    @Test
    void cronExpressionWithBothDayFieldsGetsDayOfWeekUnset() {
        // With both day-of-month and day-of-week set, day-of-week becomes ?; an expression already
        // using ? or a one-field string comes back unchanged.
        assertThat(IrtUtils.normalizeCronExpression("0 0 12 * * MON")).isEqualTo("0 0 12 * * ?");
        assertThat(IrtUtils.normalizeCronExpression("0 0 12 ? * MON")).isEqualTo("0 0 12 ? * MON");
        assertThat(IrtUtils.normalizeCronExpression("bad")).isEqualTo("bad");
    }

    @Test
    void nextRunIsDescribedOrParseErrorReturned() {
        // A future run is described as days with optional hours, minutes and seconds; an
        // unparsable expression and one whose only year, 2000, has passed both come back as text
        // starting with ParseException instead of throwing.
        assertThat(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage("0 0 0 1 1 ? 2099")).matches("\\d+d( \\d+h)?( \\d+m)?( \\d+s)?");
        assertThat(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage("x y z a b c")).startsWith("ParseException");
        assertThat(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage("0 0 0 1 1 ? 2000")).startsWith("ParseException");
    }

    @Test
    void anonymizationVariablesNeedNameAndExactlyOneValue() {
        // Blank lines are skipped, a later line overrides an earlier name and an empty value is
        // kept; three fields or a blank name fail, naming the line counted from 1.
        assertThat(IrtUtils.parseAnonymizationVariables("a;1\n\nb;\na;2".getBytes(StandardCharsets.UTF_8)))
            .containsOnly(entry("a", "2"), entry("b", ""));
        assertThatThrownBy(() -> IrtUtils.parseAnonymizationVariables("a;b;c".getBytes(StandardCharsets.UTF_8)))
            .hasMessageContaining("Line 1 contains wrong count of entries");
        assertThatThrownBy(() -> IrtUtils.parseAnonymizationVariables("x;1\n ;2".getBytes(StandardCharsets.UTF_8)))
            .hasMessageContaining("Line 2 contains wrong variable name");
    }

    @Test
    void payloadHashDependsOnlyOnContent() {
        // The 32-character hash depends on the bytes alone, so equal payloads give equal hashes.
        String hash = IrtUtils.getHashFromPayload("<a/>".getBytes(StandardCharsets.UTF_8));

        assertThat(hash).hasSize(32).isEqualTo(IrtUtils.getHashFromPayload("<a/>".getBytes(StandardCharsets.UTF_8)));
        assertThat(IrtUtils.getHashFromPayload("<b/>".getBytes(StandardCharsets.UTF_8))).isNotEqualTo(hash);
    }

    @Test
    void jsonNullAndMissingKeysGiveDefaults() {
        JSONObject json = new JSONObject("{\"s\":null,\"i\":7,\"o\":{}}");

        assertThat(IrtUtils.optString(json, "s")).isNull();
        assertThat(IrtUtils.optInt(json, "missing")).isZero();
        assertThat(IrtUtils.optInt(json, "i")).isEqualTo(7);
        assertThat(IrtUtils.optObject(json, "o")).isNotNull();
    }

    @Test
    void collectionAndStringHelpers() {
        // Duplicates keep their first position; trimming also strips no-break spaces, so a string
        // of only such spaces becomes null.
        assertThat(IrtUtils.linkedHashSet("b", "a", "b")).containsExactly("b", "a");
        assertThat(IrtUtils.nullIfEmpty(List.of())).isNull();
        assertThat(IrtUtils.defaultIfEmpty(Set.of(), Set.of("d"))).containsExactly("d");
        assertThat(IrtUtils.trimStringAndReturnNullIfBlank("\u00A0 x \t")).isEqualTo("x");
        assertThat(IrtUtils.trimStringAndReturnNullIfBlank(" \u00A0")).isNull();
        assertThat(IrtUtils.getDefaultSuperUserNameForMultiOrganizationInstallation("ab-12")).isEqualTo("superUserab12");
        assertThat(IrtUtils.joinFirst(List.of("a", "b", "c"), 2)).isEqualTo("[a, b...]");
        assertThat(IrtUtils.getFormattedDate(null, null)).isEmpty();
    }
}
