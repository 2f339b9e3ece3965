// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons;

import java.util.Collection;

public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object) {
        notNull(object, "Argument must not be null");
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(Collection<?> collection, String message) {
        isTrue(collection != null && !collection.isEmpty(), message);
    }
}
