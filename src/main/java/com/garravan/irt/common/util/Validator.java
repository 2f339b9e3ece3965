/*
 * Checks values one rule at a time in a fluent chain and reports failures through exceptions built
 * by a supplied factory. In fail-fast mode a failing check throws at once. In aggregating mode
 * failures go into errorMessages, and throwIfAtLeastOneErrorRegistered must end the chain to throw
 * a single exception with them all, joined by newlines. Every check goes through
 * throwOrSaveErrorInfo, which adds the prefix once per thrown exception. An instance holds
 * mutable, unsynchronized state.
 */
package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok builds the constructor from the fields in declaration order: exceptionCreator,
 * collectErrors, exceptionPrefix. errorMessages is left out because it is final and already
 * initialized.
 */
@AllArgsConstructor
public class Validator<ExType extends RuntimeException> {

    private final Function<String, ExType> exceptionCreator;
    /**
     * Not final, so the enable and disable methods can switch modes in the middle of a chain.
     */
    private boolean collectErrors;
    private final String exceptionPrefix;

    @Getter
    private final List<String> errorMessages = new ArrayList<>();

    /**
     * The caller picks the mode here. argValidator always fails fast and argsValidator always
     * aggregates.
     */
    public static Validator<IllegalArgumentException> requestValidator(boolean collectErrors) {
        return new Validator<>(IllegalArgumentException::new, collectErrors, "Request is not valid: ");
    }

    public static Validator<IllegalArgumentException> argValidator() {
        return argValidator("");
    }

    public static Validator<IllegalArgumentException> argValidator(String exceptionPrefix) {
        return new Validator<>(IllegalArgumentException::new, false, exceptionPrefix);
    }

    public static Validator<IllegalArgumentException> argsValidator() {
        return argsValidator("");
    }

    public static Validator<IllegalArgumentException> argsValidator(String exceptionPrefix) {
        return new Validator<>(IllegalArgumentException::new, true, exceptionPrefix);
    }

    public Validator<ExType> enableErrorsAggregation() {
        this.collectErrors = true;
        return this;
    }

    public Validator<ExType> disableErrorsAggregation() {
        // Messages collected before the switch stay pending. The next failing check throws only
        // its own message.
        this.collectErrors = false;
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectIsNotNull(ObjType object, String errorMessage) {
        if (object == null) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectIsNull(ObjType object, String errorMessage) {
        if (object != null) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireValue(ObjType actual, ObjType expected, String errorMessage) {
        if (!Objects.equals(actual, expected)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectMatchesCriteria(ObjType actual,
                                                                    Predicate<ObjType> criteria,
                                                                    String errorMessage) {
        if (!criteria.test(actual)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    /**
     * The boolean lets an aggregating caller skip checks that depend on this one. In fail-fast
     * mode false is never returned, because the check throws instead.
     */
    public <ObjType> boolean requireObjectMatchesCriteriaAndReturnValidationResult(ObjType actual,
                                                                                   Predicate<ObjType> criteria,
                                                                                   String errorMessage) {
        boolean matchesCriteria = criteria.test(actual);
        if (!matchesCriteria) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return matchesCriteria;
    }

    public Validator<ExType> requireStringIsNotBlank(String actual, String errorMessage) {
        return requireObjectMatchesCriteria(actual, StringUtils::isNotBlank, errorMessage);
    }

    public boolean requireStringIsNotBlankAndReturnValidationResult(String actual, String errorMessage) {
        return requireObjectMatchesCriteriaAndReturnValidationResult(actual, StringUtils::isNotBlank, errorMessage);
    }

    public Validator<ExType> requireCollectionIsNotEmpty(Collection collection, String errorMessage) {
        if (CollectionUtils.isEmpty(collection)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <K, V> Validator<ExType> requireMapIsNotEmpty(Map<K, V> map, String errorMessage) {
        if (MapUtils.isEmpty(map)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    /**
     * An empty collection passes, since allMatch on an empty stream is true.
     */
    public <E> Validator<ExType> requireAllElementsInCollectionMatchCriteria(Collection<E> collection,
                                                                             Predicate<E> criteria,
                                                                             String errorMessage) {
        if (!collection.stream().allMatch(criteria)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public Validator<ExType> requireConditionIsMet(Condition condition, String errorMessage) {
        if (!condition.isMet()) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public boolean requireConditionIsMetAndReturnValidationResult(Condition condition, String errorMessage) {
        boolean conditionIsMet = condition.isMet();
        if (!conditionIsMet) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return conditionIsMet;
    }

    public Validator<ExType> requireCollectionSizeMatchesCriteria(Collection collection,
                                                                  Predicate<Integer> sizeCriteria,
                                                                  String errorMessage) {
        // CollectionUtils.size counts a null collection as size 0.
        if (!sizeCriteria.test(CollectionUtils.size(collection))) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public Validator<ExType> throwIfAtLeastOneErrorRegistered() {
        if (!errorMessages.isEmpty()) {
            // Example: collected "a" and "b" with prefix "P: " throw "P: a\nb".
            String consolidatedErrorMessage = String.join("\n", errorMessages);
            // Cleared before throwing so the instance can be reused without repeating old
            // messages.
            errorMessages.clear();
            throw exceptionCreator.apply(concatErrorMessageWithPrefix(consolidatedErrorMessage));
        }
        return this;
    }

    private void throwOrSaveErrorInfo(String errorMessage) {
        if (collectErrors) {
            errorMessages.add(errorMessage);
            return;
        }
        throw exceptionCreator.apply(concatErrorMessageWithPrefix(errorMessage));
    }

    private String concatErrorMessageWithPrefix(String errorMessage) {
        // A null or blank prefix adds nothing.
        return StringUtils.defaultIfBlank(exceptionPrefix, "") + errorMessage;
    }

    /**
     * A check with no arguments, evaluated only when a require method calls isMet.
     */
    public interface Condition {

        boolean isMet();

    }

}
