// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons.fileevaluator.enumeration;

/**
 * How a tagging rule's condition is evaluated against an object's payload.
 */
public enum EvaluatorType {
    XPATH
}
