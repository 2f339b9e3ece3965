/*
 * Holds the shared pairing logic: findRule picks an identification rule by path, pairItems matches
 * collection items by a predicate, and alignLines matches line sequences by equal text, with
 * compareLines as the usual per-line step. None of these helpers keep state. Each one pairs items
 * and leaves recording the outcome to the consumer it is given, so subclasses decide what a pair
 * means. The abstract method stays with the subclasses, and compare always delegates to it.
 */
package com.garravan.diff.core.comparator;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the comparators, with the helpers that the collection and line comparators share.
 */
public abstract class AbstractItemComparator<T> implements ItemComparator<T> {

    /**
     * Caps the int table of alignLines: 2000 by 2000 differing lines (4,000,000 cells) are still
     * aligned, while 2001 by 2000 are paired by position only, which bounds both memory and
     * quadratic work.
     */
    private static final long MAX_ALIGNMENT_CELLS = 4_000_000L;

    @Override
    public void compare(T oldVersion, T newVersion) {
        // Uses a new ComparisonParameters with its defaults and an empty rule list.
        compareUsingCollectionItemIdentificationRules(oldVersion, newVersion, new ComparisonParameters(), Collections.emptyList());
    }

    /**
     * Returns the first rule for the given item path, or null.
     */
    protected static CollectionItemIdentificationRule findRule(List<CollectionItemIdentificationRule> rules, String collectionItemPath) {
        if (rules == null) {
            return null;
        }
        // A trailing slash on the rule's path is ignored, so "/items/" matches "/items"; otherwise
        // the match is exact and the first matching rule wins.
        return rules.stream()
            .filter(rule -> StringUtils.equals(StringUtils.removeEnd(rule.getCollectionItemPath(), "/"), collectionItemPath))
            .findFirst()
            .orElse(null);
    }

    /**
     * Pairs the items of two collections and hands each pair to the consumer, with null for the
     * missing side. Each old item is paired with the first unpaired new item that sameItem accepts,
     * in any order. If pairRestByPosition is set, the items left over on both sides are then paired
     * in their order; the rest stand alone.
     */
    protected static <E> void pairItems(List<E> oldItems, List<E> newItems, BiPredicate<E, E> sameItem, boolean pairRestByPosition, BiConsumer<E, E> pairConsumer) {
        List<E> restOld = new ArrayList<>();
        // The new items are copied so that matched ones can be removed without touching the
        // caller's list.
        List<E> restNew = new ArrayList<>(newItems == null ? Collections.emptyList() : newItems);
        for (E oldItem : oldItems == null ? Collections.<E>emptyList() : oldItems) {
            int match = 0;
            // A linear search, so the cost is up to old times new predicate calls; removing each
            // match keeps pairing one to one, so old [A, A] against new [A] pairs the first A and
            // leaves the second.
            while (match < restNew.size() && !sameItem.test(oldItem, restNew.get(match))) {
                match++;
            }
            if (match < restNew.size()) {
                pairConsumer.accept(oldItem, restNew.remove(match));
            } else {
                restOld.add(oldItem);
            }
        }
        // Without position pairing nothing is paired here, and all leftovers stand alone.
        int paired = pairRestByPosition ? Math.min(restOld.size(), restNew.size()) : 0;
        for (int ind = 0; ind < paired; ind++) {
            pairConsumer.accept(restOld.get(ind), restNew.get(ind));
        }
        // Lone old items reach the consumer before lone new items.
        restOld.subList(paired, restOld.size()).forEach(oldItem -> pairConsumer.accept(oldItem, null));
        restNew.subList(paired, restNew.size()).forEach(newItem -> pairConsumer.accept(null, newItem));
    }

    /**
     * Marks one line of a line-based format: CREATED or DELETED when the other side is missing,
     * else NONE or CHANGED on both by their text, and the two lines refer to each other.
     */
    protected static void compareLines(DiffLine oldLine, DiffLine newLine) {
        // Callers pass at least one line; with both null the call fails on the null new line.
        if (oldLine == null) {
            newLine.setDiffType(DiffType.CREATED);
        } else if (newLine == null) {
            oldLine.setDiffType(DiffType.DELETED);
        } else {
            DiffType diffType = sameText(oldLine, newLine) ? DiffType.NONE : DiffType.CHANGED;
            oldLine.setDiffType(diffType);
            newLine.setDiffType(diffType);
            // The cross references are set only when both lines exist, whether they changed or
            // not.
            oldLine.setRefId(newLine.getId());
            newLine.setRefId(oldLine.getId());
        }
    }

    /**
     * Aligns two sequences of lines on their longest common subsequence of equal texts and hands
     * each aligned pair to lineComparator. Between two aligned pairs, the lines left over on both
     * sides are handed over paired by position, and any surplus with null for the missing side.
     * Above MAX_ALIGNMENT_CELLS line pairs in the differing middle part, lines are paired by
     * position only.
     */
    protected static void alignLines(List<DiffLine> oldVersion, List<DiffLine> newVersion, BiConsumer<DiffLine, DiffLine> lineComparator) {
        List<DiffLine> oldLines = oldVersion == null ? Collections.emptyList() : oldVersion;
        List<DiffLine> newLines = newVersion == null ? Collections.emptyList() : newVersion;
        int start = 0;
        int oldEnd = oldLines.size();
        int newEnd = newLines.size();
        // The consumer sees the common prefix first, in order, then the common suffix from the
        // last line backwards, and only then the middle.
        while (start < oldEnd && start < newEnd && sameText(oldLines.get(start), newLines.get(start))) {
            lineComparator.accept(oldLines.get(start), newLines.get(start));
            start++;
        }
        // Both bounds stay above start so that prefix and suffix never share a line; old [a]
        // against new [a, a] takes a as the prefix and leaves the second a of new in the middle.
        while (oldEnd > start && newEnd > start && sameText(oldLines.get(oldEnd - 1), newLines.get(newEnd - 1))) {
            lineComparator.accept(oldLines.get(--oldEnd), newLines.get(--newEnd));
        }
        List<DiffLine> oldMiddle = oldLines.subList(start, oldEnd);
        List<DiffLine> newMiddle = newLines.subList(start, newEnd);
        // The product is computed in long so that large sizes cannot overflow int.
        if ((long) oldMiddle.size() * newMiddle.size() > MAX_ALIGNMENT_CELLS) {
            // Copies are needed because acceptPending clears its lists, and clearing these subList
            // views would remove the lines from the lists they view.
            acceptPending(new ArrayList<>(oldMiddle), new ArrayList<>(newMiddle), lineComparator);
            return;
        }

        // common[i][j] holds the length of the longest common subsequence of oldMiddle from i and
        // newMiddle from j; the extra last row and column stay 0.
        int[][] common = new int[oldMiddle.size() + 1][newMiddle.size() + 1];
        for (int i = oldMiddle.size() - 1; i >= 0; i--) {
            for (int j = newMiddle.size() - 1; j >= 0; j--) {
                common[i][j] = sameText(oldMiddle.get(i), newMiddle.get(j)) ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        List<DiffLine> pendingOld = new ArrayList<>();
        List<DiffLine> pendingNew = new ArrayList<>();
        int i = 0;
        int j = 0;
        // Example: the middles [x, c, y] and [z, c, w]. x is held on a tie, and z is held because
        // skipping it keeps the c match. c equals c, which flushes the pair (x, z) and then pairs
        // (c, c). y and w are left over and end up paired.
        while (i < oldMiddle.size() && j < newMiddle.size()) {
            if (sameText(oldMiddle.get(i), newMiddle.get(j))) {
                acceptPending(pendingOld, pendingNew, lineComparator);
                lineComparator.accept(oldMiddle.get(i++), newMiddle.get(j++));
            } else if (common[i + 1][j] >= common[i][j + 1]) {
                pendingOld.add(oldMiddle.get(i++));
            } else {
                pendingNew.add(newMiddle.get(j++));
            }
        }
        // Once one side runs out, the rest of the other side joins the held lines.
        pendingOld.addAll(oldMiddle.subList(i, oldMiddle.size()));
        pendingNew.addAll(newMiddle.subList(j, newMiddle.size()));
        acceptPending(pendingOld, pendingNew, lineComparator);
    }

    /**
     * Pairs by position, with null for the surplus, then empties both lists so they can collect
     * the next run.
     */
    private static void acceptPending(List<DiffLine> pendingOld, List<DiffLine> pendingNew, BiConsumer<DiffLine, DiffLine> lineComparator) {
        for (int ind = 0; ind < Math.max(pendingOld.size(), pendingNew.size()); ind++) {
            lineComparator.accept(ind < pendingOld.size() ? pendingOld.get(ind) : null, ind < pendingNew.size() ? pendingNew.get(ind) : null);
        }
        pendingOld.clear();
        pendingNew.clear();
    }

    /**
     * Objects.equals makes two null source lines count as equal.
     */
    private static boolean sameText(DiffLine oldLine, DiffLine newLine) {
        return Objects.equals(oldLine.getSourceLine(), newLine.getSourceLine());
    }

}
