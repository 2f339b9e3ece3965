/*
 * Exercises DiffHelper.compareAndBuildReport for XML, JSON and text payloads, through a Spring
 * context built from DiffConfig. Two compare helpers turn strings into UTF-8 bytes and fill in
 * defaults for ignored items, parameters and identification rules. differences() reduces a report
 * to "DIFF_TYPE element" strings from the old side. Most tests first check that identical input
 * yields no difference, then that one targeted change is reported, ignored or tolerated as
 * expected.
 */
package com.garravan.diff;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.config.DiffConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(DiffConfig.class)
class DiffHelperTest {

    /**
     * The root is namespaced: ignore paths below use the ns0 prefix, while reported element names
     * drop it, as the first test shows.
     */
    private static final String ORDER = "<ns0:Order xmlns:ns0=\"urn:test\"><Id>1</Id><Qty>2</Qty></ns0:Order>";

    @Autowired
    private DiffHelper diffHelper;

    @Test
    void xmlReportNamesTheChangedElementAndLinksBothSides() {
        assertThat(compare(FileType.XML, ORDER, ORDER).isDiffExists()).isFalse();

        // Changing Qty from 2 to 3 is the only edit, so exactly one difference is expected.
        DiffReport report = compare(FileType.XML, ORDER, ORDER.replace("<Qty>2", "<Qty>3"));

        assertThat(differences(report)).containsExactly("CHANGED /Order/Qty");
        DiffLine oldLine = report.getOldVersionDifferences().get(0).get(0);
        DiffLine newLine = report.getNewVersionDifferences().get(0).get(0);
        assertThat(newLine.getSourceLine()).isEqualTo("<Qty>3</Qty>");
        // The old-side line points at the new-side line through refId, which is how the two sides
        // of one change are linked.
        assertThat(oldLine.getRefId()).isEqualTo(newLine.getId());
    }

    @Test
    void ignoredXmlElementsAreNoDifference() {
        String changed = ORDER.replace("<Qty>2", "<Qty>2.4");

        // Ignoring the path hides the change entirely. The next two lines use a tolerance instead:
        // 2 against 2.4 differs by 0.4, within 0.5 but beyond 0.1, so only the last comparison
        // reports a difference.
        assertThat(compare(FileType.XML, ORDER, changed, List.of("/ns0:Order/Qty"), new ComparisonParameters(), List.of()).isDiffExists()).isFalse();
        assertThat(compare(FileType.XML, ORDER, changed, List.of("/ns0:Order/Qty{{NUMERIC_TOLERANCE=0.5}}"), new ComparisonParameters(), List.of()).isDiffExists()).isFalse();
        assertThat(compare(FileType.XML, ORDER, changed, List.of("/ns0:Order/Qty{{NUMERIC_TOLERANCE=0.1}}"), new ComparisonParameters(), List.of()).isDiffExists()).isTrue();
    }

    @Test
    void xmlAttributesAreComparedOnTheElementIgnoredOrComparedOneByOne() {
        String oldXml = "<Order><Item id=\"1\">A</Item></Order>";
        String newXml = "<Order><Item id=\"2\">A</Item></Order>";

        // By default, an attribute change marks the whole element as CHANGED.
        assertThat(differences(compare(FileType.XML, oldXml, newXml))).containsExactly("CHANGED /Order/Item");

        ComparisonParameters ignoring = new ComparisonParameters();
        ignoring.setIgnoreXmlAttributes(true);
        assertThat(compare(FileType.XML, oldXml, newXml, List.of(), ignoring, List.of()).isDiffExists()).isFalse();

        ComparisonParameters comparing = new ComparisonParameters();
        comparing.setCompareXmlAttributes(true);
        DiffLine line = compare(FileType.XML, oldXml, newXml, List.of(), comparing, List.of()).getOldVersionDifferences().get(0).get(0);
        // With compareXmlAttributes the element itself stays NONE, and the change moves to its
        // single attribute, id, marked XML_ATTRIBUTE_CHANGED.
        assertThat(line.getDiffType()).isEqualTo(DiffType.NONE);
        assertThat(line.getXmlAttributeDtos()).singleElement()
            .satisfies(attribute -> assertThat(attribute.getName() + " " + attribute.getDiffType()).isEqualTo("id XML_ATTRIBUTE_CHANGED"));
    }

    @Test
    void xmlChildrenMatchOutOfOrderAndRepeatedItemsPairByIdentificationRule() {
        // Plain siblings A and B match regardless of their order.
        assertThat(compare(FileType.XML, "<Order><A>1</A><B>2</B></Order>", "<Order><B>2</B><A>1</A></Order>").isDiffExists()).isFalse();

        String oldItems = "<Order><Item><Id>1</Id><Qty>5</Qty></Item><Item><Id>2</Id><Qty>7</Qty></Item></Order>";
        String swapped = "<Order><Item><Id>2</Id><Qty>7</Qty></Item><Item><Id>1</Id><Qty>5</Qty></Item></Order>";
        String swappedAndChanged = "<Order><Item><Id>2</Id><Qty>8</Qty></Item><Item><Id>1</Id><Qty>6</Qty></Item></Order>";
        assertThat(compare(FileType.XML, oldItems, swapped).isDiffExists()).isFalse();

        // Without a rule, the swapped and edited items are paired so that Id itself is reported as
        // changed.
        assertThat(differences(compare(FileType.XML, oldItems, swappedAndChanged))).contains("CHANGED /Order/Item/Id");
        List<CollectionItemIdentificationRule> byId = List.of(new CollectionItemIdentificationRule("/Order/Item", List.of("Id")));
        // Identifying items by their Id child pairs Id 1 with Id 1 and Id 2 with Id 2. That leaves
        // only the two Qty edits, 5 to 6 and 7 to 8.
        assertThat(differences(compare(FileType.XML, oldItems, swappedAndChanged, List.of(), new ComparisonParameters(), byId)))
            .containsExactly("CHANGED /Order/Item/Qty", "CHANGED /Order/Item/Qty");
    }

    @Test
    void jsonReportNamesTheChangedMemberUnlessIgnored() {
        String json = "{\"order\":{\"id\":1,\"items\":[{\"sku\":\"A\",\"qty\":2}]},\"date\":\"2024-01-01\"}";
        assertThat(compare(FileType.JSON, json, json).isDiffExists()).isFalse();

        // JSON array positions appear one-based in element names, so the first item is items[1].
        assertThat(differences(compare(FileType.JSON, json, json.replace("\"qty\":2", "\"qty\":3")))).containsExactly("CHANGED /order/items[1]/qty");

        String otherDate = json.replace("2024-01-01", "2024-01-02");
        // Ignoring a top-level member path removes the change to its value.
        assertThat(compare(FileType.JSON, json, otherDate, List.of("/date"), new ComparisonParameters(), List.of()).isDiffExists()).isFalse();
    }

    @Test
    void textReportNamesTheChangedAndAddedLines() {
        assertThat(compare(FileType.TEXT, "a\nb\nc", "a\nb\nc").isDiffExists()).isFalse();

        DiffReport report = compare(FileType.TEXT, "a\nb\nc", "a\nB\nc\nd");

        // Each difference is rendered as the number, type and source line of its first line.
        assertThat(report.getOldVersionDifferences()).extracting(d -> d.get(0).getNumber() + " " + d.get(0).getDiffType() + " " + d.get(0).getSourceLine())
            .containsExactly("2 CHANGED b");
        // The added line appears only on the new side, as CREATED, so the two sides hold different
        // numbers of differences.
        assertThat(report.getNewVersionDifferences()).extracting(d -> d.get(0).getNumber() + " " + d.get(0).getDiffType() + " " + d.get(0).getSourceLine())
            .containsExactly("2 CHANGED B", "4 CREATED d");
    }

    private DiffReport compare(FileType fileType, String oldPayload, String newPayload) {
        return compare(fileType, oldPayload, newPayload, List.of(), new ComparisonParameters(), List.of());
    }

    private DiffReport compare(FileType fileType, String oldPayload, String newPayload, List<String> ignoredItems,
                               ComparisonParameters comparisonParameters, List<CollectionItemIdentificationRule> rules) {
        return diffHelper.compareAndBuildReport(
            oldPayload.getBytes(StandardCharsets.UTF_8), newPayload.getBytes(StandardCharsets.UTF_8),
            fileType, ignoredItems, comparisonParameters, rules
        );
    }

    /**
     * "DIFF_TYPE element" of the first line of each difference on the old side.
     */
    private static List<String> differences(DiffReport report) {
        // Only the first line of each difference is read, and only on the old side, so a
        // difference present only on the new side, such as a CREATED line, is not seen here.
        return report.getOldVersionDifferences().stream().map(d -> d.get(0).getDiffType() + " " + d.get(0).getElementName()).toList();
    }
}
