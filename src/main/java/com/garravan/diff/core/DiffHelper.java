/*
 * Turns two payloads into the two line lists of a report, one call at a time. It decodes both byte
 * arrays to text, then builds, per format, either a tree (XML, JSON) or a flat list of DiffLine
 * items (text lines, hex blocks, EDI segments). A comparator records diff types on those items,
 * and only after that does a printer produce the final lines from the marked items. In every
 * branch comparing must come before printing, since the printers get the same items the
 * comparators marked. The injected comparators and printers are held unchanged; the only mutable
 * state is the namespace flag handed to the report.
 */
package com.garravan.diff.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.dto.json.JsonElementDto;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.ignore.XmlElementIgnoringHelper;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry point of the diff: parses both payloads as the given type, has the comparators mark what
 * differs, and the printers turn both sides into the lines of a DiffReport.
 */
@RequiredArgsConstructor
public class DiffHelper {

    /**
     * Shared by every instance and used only to read JSON trees.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Hex block size for BINARY when no positive block size is configured; 16 bytes give lines of
     * 32 hex digits.
     */
    private static final int DEFAULT_BINARY_BLOCK_SIZE = 16;
    /**
     * The two-character CRLF alternative is tried first, so "a\r\nb" splits into two lines, not
     * three.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\r\\n|\\r|\\n");

    /**
     * Lombok's generated constructor takes these final fields in declaration order, so moving a
     * field changes the constructor signature that callers wire against.
     */
    private final ItemComparator<XmlElementDto> xmlDefaultComparator;
    private final ItemComparator<XmlElementDto> xmlChildComparator;
    private final ItemComparator<JsonElementDto> jsonObjectComparator;
    private final ItemComparator<List<JsonElementDto>> jsonCollectionComparator;
    private final ItemComparator<List<DiffLine>> textDefaultComparator;
    private final ItemComparator<List<DiffLine>> ediInterchangeComparator;
    private final ItemComparator<List<DiffLine>> binaryDefaultComparator;
    private final ItemDiffPrinter<XmlElementDto> xmlChildDiffPrinter;
    private final ItemDiffPrinter<List<DiffLine>> textDefaultDiffPrinter;
    private final ItemDiffPrinter<List<DiffLine>> ediCollectionDiffPrinter;
    private final ItemDiffPrinter<List<DiffLine>> binaryDefaultDiffPrinter;
    private final ItemDiffPrinter<JsonElementDto> jsonObjectDiffPrinter;
    private final ItemDiffPrinter<JsonElementDto> jsonCollectionDiffPrinter;

    /**
     * Plays no part in the comparison in this class; it is only copied into each report.
     */
    @Setter
    private boolean ignoreNamespaces = false;

    /**
     * Compares the old (expected) payload with the new (actual) one. Either payload may be null or
     * empty, which makes everything on the other side CREATED or DELETED. The payloads are decoded
     * with the parameters' expected and actual encodings, UTF-8 when unset.
     *
     * @param ignoredItems XPath expressions for XML (see XmlElementIgnoringHelper), path prefixes
     *                     such as "/order/date" for JSON
     */
    public DiffReport compareAndBuildReport(
        byte[] oldPayload,
        byte[] newPayload,
        FileType fileType,
        List<String> ignoredItems,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        // The defaulted list is both applied to XML and stored in the report, so the report never
        // carries null.
        List<String> ignored = ignoredItems != null ? ignoredItems : new ArrayList<>();
        List<CollectionItemIdentificationRule> rules = collectionItemIdentificationRules != null ? collectionItemIdentificationRules : List.of();
        // Dereferences comparisonParameters, so callers must pass a non-null instance; a null
        // payload decodes to the empty string.
        String oldText = decode(oldPayload, comparisonParameters.getExpectedMessageEncoding());
        String newText = decode(newPayload, comparisonParameters.getActualMessageEncoding());
        List<DiffLine> oldLines;
        List<DiffLine> newLines;
        switch (fileType) {
            case XML -> {
                // The text is already decoded, so the encoding is only recorded on the root
                // element here.
                XmlElementDto oldRoot = parseXml(oldText, comparisonParameters.getExpectedMessageEncoding());
                XmlElementDto newRoot = parseXml(newText, comparisonParameters.getActualMessageEncoding());
                // When either side is blank or absent, the plain compare is used, which takes
                // default parameters and no identification rules.
                if (oldRoot == null || newRoot == null) {
                    xmlDefaultComparator.compare(oldRoot, newRoot);
                } else {
                    xmlChildComparator.compareUsingCollectionItemIdentificationRules(oldRoot, newRoot, comparisonParameters, rules);
                }
                // Ignore marks are set after comparing and before printing, on both trees with the
                // same expressions.
                XmlElementIgnoringHelper ignoringHelper = new XmlElementIgnoringHelper(ignored);
                oldLines = printXml(oldRoot, ignoringHelper, comparisonParameters);
                newLines = printXml(newRoot, ignoringHelper, comparisonParameters);
            }
            case JSON -> {
                JsonElementDto oldRoot = parseJson(oldText);
                JsonElementDto newRoot = parseJson(newText);
                // Only two array roots go to the collection comparator, which gets their children;
                // mixed roots, two objects or a missing side all go to the object comparator.
                if (oldRoot != null && newRoot != null && oldRoot.getValue().isArray() && newRoot.getValue().isArray()) {
                    jsonCollectionComparator.compareUsingCollectionItemIdentificationRules(oldRoot.getChildren(), newRoot.getChildren(), comparisonParameters, rules);
                } else {
                    jsonObjectComparator.compareUsingCollectionItemIdentificationRules(oldRoot, newRoot, comparisonParameters, rules);
                }
                // Each side picks its printer by its own root kind, so an array root against an
                // object root is printed by different printers.
                oldLines = printJson(oldRoot, comparisonParameters);
                newLines = printJson(newRoot, comparisonParameters);
            }
            case TEXT -> {
                // For TEXT a block size of 0 means no cutting, unlike BINARY below, where it falls
                // back to the default block size.
                int blockLength = maxBlockSize(comparisonParameters);
                oldLines = textLines(oldText, blockLength);
                newLines = textLines(newText, blockLength);
                textDefaultComparator.compareUsingCollectionItemIdentificationRules(oldLines, newLines, comparisonParameters, rules);
                // The printer's output replaces the compared lists, so the report holds printed
                // lines, not the raw ones.
                oldLines = textDefaultDiffPrinter.print(oldLines, 0, comparisonParameters);
                newLines = textDefaultDiffPrinter.print(newLines, 0, comparisonParameters);
            }
            case BINARY -> {
                int maxBlockSize = maxBlockSize(comparisonParameters);
                int blockSize = maxBlockSize > 0 ? maxBlockSize : DEFAULT_BINARY_BLOCK_SIZE;
                // The raw bytes are used, not the decoded text, so the configured encodings have
                // no effect on BINARY.
                oldLines = hexLines(oldPayload, blockSize);
                newLines = hexLines(newPayload, blockSize);
                binaryDefaultComparator.compareUsingCollectionItemIdentificationRules(oldLines, newLines, comparisonParameters, rules);
                oldLines = binaryDefaultDiffPrinter.print(oldLines, 0, comparisonParameters);
                newLines = binaryDefaultDiffPrinter.print(newLines, 0, comparisonParameters);
            }
            case EDIFACT, X12, TRADACOMS -> {
                // Segments are cut from the decoded text, and each keeps its terminator for
                // printing.
                oldLines = ediSegments(oldText, fileType);
                newLines = ediSegments(newText, fileType);
                ediInterchangeComparator.compareUsingCollectionItemIdentificationRules(oldLines, newLines, comparisonParameters, rules);
                oldLines = ediCollectionDiffPrinter.print(oldLines, 0, comparisonParameters);
                newLines = ediCollectionDiffPrinter.print(newLines, 0, comparisonParameters);
            }
            // Reached for any FileType constant without a branch above.
            default -> throw new IllegalArgumentException(String.format("File type %s is not supported", fileType));
        }
        return new DiffReport(fileType, oldLines, newLines, ignored, ignoreNamespaces);
    }

    private static String decode(byte[] payload, String encoding) {
        // Null becomes "", which the parsers treat as an absent document and the line builders
        // turn into zero lines.
        if (payload == null) {
            return "";
        }
        // A leading byte order mark U+FEFF is dropped after decoding, so a payload that has one
        // compares equal to one without.
        return StringUtils.removeStart(new String(payload, charset(encoding)), "\uFEFF");
    }

    /**
     * A blank or null name means UTF-8; an unknown name makes Charset.forName throw.
     */
    private static Charset charset(String encoding) {
        return StringUtils.isBlank(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    private static XmlElementDto parseXml(String text, String encoding) {
        // Whitespace-only text counts as absent, giving a null root and a one-sided comparison.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        XmlElementDto root = new XmlElementDto();
        root.setCurrentElement(XMLUtils.parse(text).getRootElement());
        root.setEncoding(charset(encoding));
        return root;
    }

    private List<DiffLine> printXml(XmlElementDto root, XmlElementIgnoringHelper ignoringHelper, ComparisonParameters comparisonParameters) {
        if (root == null) {
            return new ArrayList<>();
        }
        // Ignoring is checked only on a tree that exists; a missing side prints as no lines.
        ignoringHelper.checkIgnoringForXmlElementDto(root);
        return xmlChildDiffPrinter.print(root, 0, comparisonParameters);
    }

    private static JsonElementDto parseJson(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // The root has no parent and the path "/"; invalid JSON is rethrown as
            // IllegalArgumentException with Jackson's message minus its location.
            return new JsonElementDto(null, "/", OBJECT_MAPPER.readTree(text));
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Payload is not valid JSON: " + ex.getOriginalMessage(), ex);
        }
    }

    private List<DiffLine> printJson(JsonElementDto root, ComparisonParameters comparisonParameters) {
        if (root == null) {
            return new ArrayList<>();
        }
        return (root.getValue().isArray() ? jsonCollectionDiffPrinter : jsonObjectDiffPrinter).print(root, 0, comparisonParameters);
    }

    /**
     * The largest of the parameters' block sizes, 0 when none is set.
     */
    private static int maxBlockSize(ComparisonParameters comparisonParameters) {
        // Example: sizes {8, 32} give 32; a null or empty array gives 0.
        int[] blockSizes = comparisonParameters.getArrayOfCountsCharsInComparingBlock();
        return blockSizes == null ? 0 : Arrays.stream(blockSizes).max().orElse(0);
    }

    /**
     * One line per text line; with a block length above 0, longer lines are cut into blocks of that
     * many characters.
     */
    private static List<DiffLine> textLines(String text, int blockLength) {
        List<DiffLine> lines = new ArrayList<>();
        // Checked first because splitting "" would still yield one empty string, giving one empty
        // line instead of none.
        if (text.isEmpty()) {
            return lines;
        }
        // Pattern.split drops trailing empty strings, so line breaks at the end of the text add no
        // lines; empty lines in the middle are kept.
        for (String line : LINE_BREAK.split(text)) {
            // Without a block length the step is the whole line, at least 1 so that an empty line
            // ends the loop after one pass.
            int step = blockLength > 0 ? blockLength : Math.max(line.length(), 1);
            // The start == 0 test gives an empty line one empty item; example: "abcdefg" with
            // block length 3 yields "abc", "def" and "g".
            for (int start = 0; start == 0 || start < line.length(); start += step) {
                lines.add(DiffLine.create(null, line.substring(start, Math.min(line.length(), start + step)), DiffType.NONE, FileType.TEXT));
            }
        }
        return lines;
    }

    /**
     * One line of upper-case hex per block of blockSize bytes.
     */
    private static List<DiffLine> hexLines(byte[] payload, int blockSize) {
        List<DiffLine> lines = new ArrayList<>();
        byte[] bytes = payload != null ? payload : new byte[0];
        // Example: 20 bytes with block size 16 give one line of 32 hex digits and one of 8; no
        // payload gives no lines.
        for (int start = 0; start < bytes.length; start += blockSize) {
            String hex = HexFormat.of().withUpperCase().formatHex(bytes, start, Math.min(bytes.length, start + blockSize));
            lines.add(DiffLine.create(null, hex, DiffType.NONE, FileType.BINARY));
        }
        return lines;
    }

    /**
     * One line per segment, without its terminator: the UNA-declared one for EDIFACT (else the
     * apostrophe, with "?" escaping it), the ISA-declared one for X12, the apostrophe for TRADACOMS.
     */
    private static List<DiffLine> ediSegments(String text, FileType fileType) {
        // Surrounding whitespace, such as a trailing newline, is removed before the UNA and ISA
        // positions are read.
        String content = text.strip();
        char terminator = '\'';
        String release = "?";
        // In a UNA header the release character is read at index 6 and the terminator at index 8,
        // and the length check keeps charAt(8) in range; a blank release character becomes empty,
        // which turns off the escape lookbehind below.
        if (fileType == FileType.EDIFACT && content.startsWith("UNA") && content.length() > 8) {
            release = String.valueOf(content.charAt(6)).trim();
            terminator = content.charAt(8);
        } else if (fileType == FileType.X12 && content.length() > 105) {
            terminator = content.charAt(105);
            release = "";
        }
        // Example: with release "?" and terminator "'", the text "A+B?'C'D" splits into "A+B?'C"
        // and "D", and the escaped apostrophe stays inside the segment with its release character.
        String splitter = (fileType == FileType.X12 || release.isEmpty() ? "" : "(?<!" + Pattern.quote(release) + ")") + Pattern.quote(String.valueOf(terminator));
        List<DiffLine> segments = new ArrayList<>();
        for (String segment : content.split(splitter)) {
            // Only CR and LF at the ends are removed, so segments written one per line compare
            // without the breaks; pieces made only of line breaks are dropped.
            String trimmed = StringUtils.strip(segment, "\r\n");
            if (!trimmed.isEmpty()) {
                segments.add(DiffLine.create(null, trimmed, DiffType.NONE, fileType, String.valueOf(terminator)));
            }
        }
        return segments;
    }

}
