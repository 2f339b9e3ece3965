/*
 * Turns two lists of already-classified DiffLine objects, one per side, into per-side lists of
 * difference groups. All the work happens in construction. It builds the ignored-item set, then
 * runs fillDifferencesAndLineNumbers once per side, which numbers lines for structured formats and
 * collects groups by file type. JSON lines are merged into multi-line elements by
 * DiffElementIterator, and an element is dropped and marked IGNORED when its name starts with an
 * ignored prefix. XML, segment, text and binary formats yield one-line groups. The report holds
 * the caller's lists directly and mutates their lines.
 */
package com.garravan.diff.core.dto;

import com.garravan.commons.Assert;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffReport implements Serializable {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DiffReport.class);
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Public and mutable: entries added at runtime affect every report built afterwards, and only
     * the first constructor reads it.
     */
    public static final Map<FileType, List<String>> DEFAULT_IGNORED_ELEMENTS = new HashMap<>();
    
    /**
     * Matches bracketed position ranges such as "[#3-#10]", capturing 3 and 10 as the two groups.
     */
    private static final Pattern POSITIONS_INTERVAL_IGNORE_EXPR_PATTERN;
    
    static {
        DEFAULT_IGNORED_ELEMENTS.put(FileType.BINARY, new ArrayList<>(Arrays.asList("EFBBBF")));
        POSITIONS_INTERVAL_IGNORE_EXPR_PATTERN = Pattern.compile("\\[#([\\d]+)-#([\\d]+)\\]");
    }
    
    private FileType fileType;
    private List<DiffLine> oldVersion = new ArrayList<>();
    private List<DiffLine> newVersion = new ArrayList<>();
    private List<List<DiffLine>> oldVersionDifferences = new ArrayList<>();
    private List<List<DiffLine>> newVersionDifferences = new ArrayList<>();
    
    /**
     * The same ignored items apply to both sides; ignoredItems must not be null, since it is
     * iterated or passed to addAll.
     */
    public DiffReport(FileType fileType, List<DiffLine> oldVersion, List<DiffLine> newVersion, List<String> ignoredItems, boolean ignoreNamespaces) {
        Assert.notNull(fileType);
        this.fileType = fileType;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        
        // A set, so a user item equal to a default is kept once.
        Set<String> enrichedIgnoredItems = new HashSet<>();
        if (DEFAULT_IGNORED_ELEMENTS.containsKey(fileType)) {
            enrichedIgnoredItems.addAll(DEFAULT_IGNORED_ELEMENTS.get(fileType));
        }
        // Binary items lose all whitespace, so spaced input like "0A 0D" becomes "0A0D"; other
        // types keep items verbatim.
        if (FileType.BINARY.equals(fileType)) {
            List<String> trimmedIgnoredItems = new ArrayList<>();
            for (String item : ignoredItems) {
                trimmedIgnoredItems.add(item.replaceAll("\\s", ""));
            }
            ignoredItems = trimmedIgnoredItems;
        }
        enrichedIgnoredItems.addAll(ignoredItems);
        
        fillDifferencesAndLineNumbers(this.oldVersion, this.oldVersionDifferences, enrichedIgnoredItems, ignoreNamespaces, fileType);
        fillDifferencesAndLineNumbers(this.newVersion, this.newVersionDifferences, enrichedIgnoredItems, ignoreNamespaces, fileType);
    }
    
    /**
     * Gives each side its own ignored set; unlike the first constructor, it adds no defaults and
     * strips no whitespace, and both lists must be non-null.
     */
    public DiffReport(FileType fileType, List<DiffLine> oldVersion, List<DiffLine> newVersion, List<String> oldVersionIgnoredItems, List<String> newVersionIgnoredItems, boolean ignoreNamespaces) {
        Assert.notNull(fileType);
        this.fileType = fileType;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        fillDifferencesAndLineNumbers(this.oldVersion, this.oldVersionDifferences, new HashSet<>(oldVersionIgnoredItems), ignoreNamespaces, fileType);
        fillDifferencesAndLineNumbers(this.newVersion, this.newVersionDifferences, new HashSet<>(newVersionIgnoredItems), ignoreNamespaces, fileType);
    }
    
    public FileType getFileType() {
        return fileType;
    }
    
    public List<DiffLine> getOldVersion() {
        return oldVersion;
    }
    
    public List<DiffLine> getNewVersion() {
        return newVersion;
    }
    
    public List<List<DiffLine>> getOldVersionDifferences() {
        return oldVersionDifferences;
    }
    
    public List<List<DiffLine>> getNewVersionDifferences() {
        return newVersionDifferences;
    }
    
    /**
     * Human-readable unit name for the report's file type; a type outside these cases throws.
     */
    public String getElementName() {
        switch (fileType) {
            case XML:
                return "element";
            case EDIFACT:
            case X12:
            case TRADACOMS:
                return "segment";
            case TEXT:
                return "symbol(s)";
            case BINARY:
                return "byte(s)";
            case JSON:
                return "element";
            default:
                throw new IllegalStateException("Unexpected file type: " + fileType.name());
        }
    }
    
    /**
     * True when either side has at least one group; ignored JSON elements never count because they
     * are not added.
     */
    public boolean isDiffExists() {
        return CollectionUtils.isNotEmpty(oldVersionDifferences) || CollectionUtils.isNotEmpty(newVersionDifferences);
    }
    
    private void fillDifferencesAndLineNumbers(List<DiffLine> diffLines, List<List<DiffLine>> elementDifferences, Set<String> ignoredItems, boolean ignoreNamespaces, FileType fileType) {
        // TEXT and BINARY lines keep the number they already carry; other types are renumbered
        // 1..n in list order, overwriting earlier values.
        if (!(FileType.TEXT.equals(fileType) || FileType.BINARY.equals(fileType))) {
            for (int ind = 0; ind < diffLines.size(); ind++) {
                diffLines.get(ind).setNumber(ind + 1);
            }
        }
        switch (fileType) {
            case JSON:
                Iterator<List<DiffLine>> diffElementIterator = new DiffElementIterator(diffLines);
                
                while (diffElementIterator.hasNext()) {
                    List<DiffLine> element = diffElementIterator.next();
                    if (element.isEmpty()) {
                        continue;
                    }
                    LOGGER.debug("Element is not empty");
                    boolean ignoreElement = false;
                    LOGGER.debug("Ignored items size: {}", ignoredItems.size());
                    for (String ignoredElementPrefix : ignoredItems) {
                        String ignoredElementPath = ignoredElementPrefix;
                        String elementName = element.get(0).getElementName();
                        LOGGER.debug("Checking path {} for element {}", ignoredElementPath, elementName);
                        // Plain string prefix test on the group's first line, so the prefix "a.b"
                        // also matches "a.bc"; that line's elementName must be non-null.
                        if (elementName.startsWith(ignoredElementPath)) {
                            LOGGER.debug("PREFIX");
                            ignoreElement = true;
                            // Every line of a matched group is marked IGNORED, not just the first,
                            // and the group is left out of the differences.
                            for (DiffLine line : element) {
                                line.setDiffType(DiffType.IGNORED);
                            }
                            break;
                        }
                    }
                    if (!ignoreElement) {
                        elementDifferences.add(element);
                    }
                }
                break;
            case XML:
                for (DiffLine diffLine : diffLines) {
                    // An XML line counts either for its own change or for any attribute-level
                    // change, so an unchanged element with a changed attribute is still reported.
                    boolean hasElementDiff = diffLine.getDiffType() == DiffType.CHANGED ||
                            diffLine.getDiffType() == DiffType.CREATED ||
                            diffLine.getDiffType() == DiffType.DELETED;
                    
                    boolean hasAttrDiff = diffLine.getXmlAttributeDtos() != null && diffLine.getXmlAttributeDtos().stream().anyMatch(attr ->
                            attr.getDiffType() == DiffType.XML_ATTRIBUTE_CHANGED ||
                                    attr.getDiffType() == DiffType.XML_ATTRIBUTE_CREATED ||
                                    attr.getDiffType() == DiffType.XML_ATTRIBUTE_DELETED
                    );
                    
                    if (!hasElementDiff && !hasAttrDiff) {
                        continue;
                    }

                    // Each qualifying line forms its own immutable one-line group, so XML lines
                    // are never merged.
                    elementDifferences.add(List.of(diffLine));
                }

                break;
            case EDIFACT:
            case X12:
            case TRADACOMS:
            case TEXT:
            case BINARY:
                for (DiffLine diffLine : diffLines) {
                    // A null diff type throws here; NONE, IGNORED and any other type fall to
                    // default and are skipped.
                    switch (diffLine.getDiffType()) {
                        case CHANGED:
                        case CREATED:
                        case DELETED:
                            elementDifferences.add(List.of(diffLine));
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                throw new RuntimeException(String.format("File type %s is not supported", fileType));
        }
    }
    
    /**
     * Cuts at the last separator: ("A+B+C", "+") gives "A+B", and without the separator the source
     * comes back unchanged.
     */
    private String removeLastDataBlock(String source, String separator) {
        int lastBlockSeparatorIndex = source.lastIndexOf(separator);
        return lastBlockSeparatorIndex != -1 ? source.substring(0, lastBlockSeparatorIndex) : source;
    }
    
    // Groups consecutive changed lines of the same diff type into one element, following nesting by indent
    private static class DiffElementIterator implements Iterator<List<DiffLine>> {
        private List<DiffLine> diffLines;
        /**
         * Index of the next line to examine; next() leaves it on a rejected line so that line
         * starts the following group.
         */
        private int position = 0;
        
        private DiffElementIterator(List<DiffLine> diffLines) {
            this.diffLines = diffLines;
        }
        
        @Override
        public boolean hasNext() {
            // Only scans and never advances, so repeated calls are harmless; trailing NONE lines
            // make it return false.
            for (int ind = position; ind < diffLines.size(); ind++) {
                if (!DiffType.NONE.equals(diffLines.get(ind).getDiffType())) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public List<DiffLine> next() {
            List<DiffLine> elem = new ArrayList<>();
            // With indents, CREATED "<a>" at 1, "<b/>" at 2, "</a>" at 1 and "<c>" at 1 give [<a>,
            // <b/>, </a>] and then [<c>], because "<c>" sits at the first line's indent without a
            // "</" prefix.
            for (int ind = position; ind < diffLines.size(); ind++) {
                DiffLine currentLine = diffLines.get(ind);
                if (DiffType.NONE.equals(currentLine.getDiffType()) && elem.isEmpty()) {
                    position = ind;
                } else if (DiffType.NONE.equals(currentLine.getDiffType()) && !elem.isEmpty()) {
                    position = ind;
                    return elem;
                } else if (!DiffType.NONE.equals(currentLine.getDiffType()) && elem.isEmpty()) {
                    elem.add(currentLine);
                    position = ind + 1;
                } else if (elem.get(0).getDiffType().equals(currentLine.getDiffType())) {
                    // Depth and closing-tag checks compare only with the group's first line.
                    if (currentLine.getIndent() > elem.get(0).getIndent() || (currentLine.getIndent() == elem.get(0).getIndent() && currentLine.getSourceLine().startsWith("</"))) {
                        elem.add(currentLine);
                        position = ind + 1;
                    } else {
                        position = ind;
                        return elem;
                    }
                } else {
                    // A different non-NONE diff type ends the group, and that line is re-read by
                    // the next call.
                    position = ind;
                    return elem;
                }
            }
            // End of list reached; the lines collected so far are returned, possibly none if only
            // NONE lines remained.
            return elem;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }
}
