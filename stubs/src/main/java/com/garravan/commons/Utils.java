// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Collection helpers. Maps keep the order of the source collection, a later value under the same
 * key replaces an earlier one, and a null source gives an empty result.
 */
public final class Utils {

    private Utils() {
    }

    public static <T, K> Map<K, T> buildIdToObjectMap(Collection<T> objects, Function<? super T, ? extends K> keyFetcher) {
        return buildMapFromList(objects, keyFetcher, Function.identity());
    }

    public static <T, K, V> Map<K, V> buildMapFromList(Collection<T> objects, Function<? super T, ? extends K> keyFetcher, Function<? super T, ? extends V> valueFetcher) {
        Map<K, V> result = new LinkedHashMap<>();
        for (T object : nullToEmpty(objects)) {
            result.put(keyFetcher.apply(object), valueFetcher.apply(object));
        }
        return result;
    }

    public static <T, K> Map<K, List<T>> buildIdToObjectsMapFromList(Collection<T> objects, Function<? super T, ? extends K> keyFetcher) {
        return buildMultiValueMapFromList(objects, keyFetcher, Function.identity());
    }

    public static <T, K, V> Map<K, List<V>> buildMultiValueMapFromList(Collection<T> objects, Function<? super T, ? extends K> keyFetcher, Function<? super T, ? extends V> valueFetcher) {
        Map<K, List<V>> result = new LinkedHashMap<>();
        for (T object : nullToEmpty(objects)) {
            result.computeIfAbsent(keyFetcher.apply(object), key -> new ArrayList<>()).add(valueFetcher.apply(object));
        }
        return result;
    }

    public static <T, K, V> Map<K, List<V>> buildMultiValueMapFromListPreservingDuplicates(Collection<T> objects, Function<? super T, ? extends K> keyFetcher, Function<? super T, ? extends V> valueFetcher) {
        return buildMultiValueMapFromList(objects, keyFetcher, valueFetcher);
    }

    /**
     * Like buildMultiValueMapFromList, but an equal value appears only once under its key.
     */
    public static <T, K, V> Map<K, List<V>> buildMultiValueMapFromListRemovingDuplicates(Collection<T> objects, Function<? super T, ? extends K> keyFetcher, Function<? super T, ? extends V> valueFetcher) {
        Map<K, List<V>> result = buildMultiValueMapFromList(objects, keyFetcher, valueFetcher);
        result.replaceAll((key, values) -> new ArrayList<>(new LinkedHashSet<>(values)));
        return result;
    }

    public static <T, R> List<R> getValuesList(Collection<T> objects, Function<? super T, ? extends R> valueFetcher) {
        List<R> result = new ArrayList<>();
        for (T object : nullToEmpty(objects)) {
            result.add(valueFetcher.apply(object));
        }
        return result;
    }

    public static <T, R> Set<R> getValuesSet(Collection<T> objects, Function<? super T, ? extends R> valueFetcher) {
        return new LinkedHashSet<>(getValuesList(objects, valueFetcher));
    }

    private static <T> Collection<T> nullToEmpty(Collection<T> objects) {
        return objects == null ? Collections.emptyList() : objects;
    }
}
