/*
 * Checks the chained validator in its two modes: fail-fast, where the first failed requirement
 * throws at once with the message prefix, and aggregating, where failures are collected and thrown
 * together on request. Each require method returns the validator, so checks chain, and aggregation
 * can be turned off mid-chain.
 */
package com.garravan.irt.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorTest {

    @Test
    void failFastThrowsFirstErrorWithPrefix() {
        // The blank check throws first, so the null check after it is never called; the prefix is
        // put before the message.
        assertThatThrownBy(() -> Validator.argValidator("Bad: ")
            .requireStringIsNotBlank(" ", "name missing")
            .requireObjectIsNotNull(null, "never reached"))
            .isInstanceOf(IllegalArgumentException.class)
            .hasMessage("Bad: name missing");
    }

    @Test
    void aggregationCollectsAllErrorsAndClearsThemWhenThrowing() {
        // The null collection and the 1 versus 2 mismatch fail, their messages joined by a newline
        // after the request prefix; throwing clears the list, so the second call passes.
        Validator<IllegalArgumentException> validator = Validator.requestValidator(true)
            .requireCollectionIsNotEmpty(null, "a")
            .requireValue(1, 2, "b")
            .requireObjectIsNotNull("set", "not registered");

        assertThatThrownBy(validator::throwIfAtLeastOneErrorRegistered).hasMessage("Request is not valid: a\nb");
        assertThat(validator.getErrorMessages()).isEmpty();
        validator.throwIfAtLeastOneErrorRegistered();
    }

    @Test
    void switchingToFailFastKeepsCollectedErrors() {
        // Errors collected before aggregation is turned off stay listed, while the next failure
        // throws with its own message and is not added.
        Validator<IllegalArgumentException> validator = Validator.argsValidator()
            .requireObjectIsNull("x", "a")
            .disableErrorsAggregation();

        assertThatThrownBy(() -> validator.requireConditionIsMet(() -> false, "b")).hasMessage("b");
        assertThat(validator.getErrorMessages()).containsExactly("a");
    }

    @Test
    void resultReturningChecksReportOutcomeAndStillRegisterError() {
        Validator<IllegalArgumentException> validator = Validator.argsValidator();

        assertThat(validator.requireStringIsNotBlankAndReturnValidationResult("", "blank")).isFalse();
        assertThat(validator.requireConditionIsMetAndReturnValidationResult(() -> true, "never")).isTrue();
        assertThat(validator.getErrorMessages()).containsExactly("blank");
    }

    @Test
    void emptyCollectionMatchesAllCriteriaWhileNullCollectionSizeCountsAsZero() {
        // An empty collection passes any element check and a null one counts as size 0, but a null
        // collection in the element check throws NullPointerException.
        Validator.argValidator()
            .requireAllElementsInCollectionMatchCriteria(List.<String>of(), s -> false, "unused")
            .requireCollectionSizeMatchesCriteria(null, size -> size == 0, "unused");
        assertThatThrownBy(() -> Validator.argValidator().requireAllElementsInCollectionMatchCriteria(null, s -> true, "x"))
            .isInstanceOf(NullPointerException.class);
    }

    @Test
    void customExceptionTypeIsThrown() {
        Validator<IllegalStateException> validator = new Validator<>(IllegalStateException::new, false, null);

        assertThatThrownBy(() -> validator.requireMapIsNotEmpty(null, "no map")).isInstanceOf(IllegalStateException.class).hasMessage("no map");
    }
}
