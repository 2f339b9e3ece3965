/*
 * Builds the XSLT text of a receiver determination from a request's receiver settings and a list
 * of prefix-to-namespace mappings. The organization-aware entry point only looks up those mappings
 * from the integrated configuration and passes them on. The builder drops excluded receivers,
 * checks order numbers, sorts, writes the stylesheet header with one xmlns declaration per
 * mapping, then one Receiver element per receiver, guarded by an xsl:if when buildTest yields a
 * condition. Everything is built in one StringBuilder, so each step appends in document order.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.exception.DuplicatedOrderNumberException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Service;

/**
 * Writes the receiver determination of a PI scenario as an XSLT: for each receiver that is not
 * excluded, in the order of its order number (receivers without one last, as listed), a Receiver
 * element when one of its conditions holds (always, without conditions). STANDARD mode writes
 * plain Receivers; EXTENDED mode writes them as PI's extended receiver determination returns them.
 * Order numbers must be unique.
 */
@Service
@RequiredArgsConstructor
public class ReceiverDeterminationXsltService {

    /**
     * Namespace of the ns0:Receivers root in EXTENDED mode; it is also bound to ns0 when no
     * mapping already declares that prefix.
     */
    private static final String EXTENDED_NAMESPACE = "http://sap.com/xi/XI/System";

    private final MigrationService migrationService;

    public String buildReceiverDeterminationXslt(BuildReceiverDeterminationXsltRequest request, String organizationId) {
        // A blank integration object id skips the configuration lookup, so no mapping prefixes are
        // declared.
        List<PrefixNamespaceMapping> prefixNamespaceMappings = StringUtils.isBlank(request.getPiIntegrationObjectId())
            ? List.of()
            : migrationService.readIntegratedConfiguration(request.getPiIntegrationObjectId(), organizationId).getPrefixNamespaceMapping();
        return buildReceiverDeterminationXslt(request, prefixNamespaceMappings);
    }

    public String buildReceiverDeterminationXslt(BuildReceiverDeterminationXsltRequest request, List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        // A null receiver list gives an empty Receivers element. Excluded receivers are dropped
        // before the uniqueness check, so they may share an order number with anyone.
        List<ReceiverSettings> receivers = request.getReceiverSettingsList() == null ? List.of() : request.getReceiverSettingsList().stream()
            .filter(receiver -> !receiver.isExcluded())
            .collect(Collectors.toList());
        requireUniqueOrderNumbers(receivers);
        // Sorted as a copy because List.of() is immutable and sort would throw on it.
        List<ReceiverSettings> ordered = new ArrayList<>(receivers);
        // List.sort is stable, so receivers without an order number keep their listed order at the
        // end: numbers 3, null, 1 come out as 1, 3, null.
        ordered.sort(Comparator.comparing(ReceiverSettings::getOrderNumber, Comparator.nullsLast(Comparator.naturalOrder())));

        boolean extended = request.getXsltMode() == XsltMode.EXTENDED;
        StringBuilder xslt = new StringBuilder("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
        // Tracks whether a mapping already declares ns0, so EXTENDED mode does not add a second
        // ns0 attribute, which would make the stylesheet ill-formed.
        boolean ns0Mapped = false;
        for (PrefixNamespaceMapping mapping : prefixNamespaceMappings) {
            String prefix = MigrationUtils.getPrefixFromPrefixNamespaceMapping(mapping);
            ns0Mapped |= "ns0".equals(prefix);
            // The URI is XML-escaped because it lands inside an attribute value.
            xslt.append(String.format(" xmlns:%s=\"%s\"", prefix, StringEscapeUtils.escapeXml10(mapping.getURI())));
        }
        if (extended && !ns0Mapped) {
            xslt.append(String.format(" xmlns:ns0=\"%s\"", EXTENDED_NAMESPACE));
        }
        // In EXTENDED mode the root is written with xsl:element so it carries the extended
        // namespace; STANDARD writes a literal Receivers element.
        xslt.append(">\n  <xsl:template match=\"/\">\n    <")
            .append(extended ? "xsl:element name=\"ns0:Receivers\" namespace=\"" + EXTENDED_NAMESPACE + "\"" : "Receivers").append(">\n");
        for (ReceiverSettings receiver : ordered) {
            // The service falls back to the receiver's name when no service name is set.
            String service = StringEscapeUtils.escapeXml10(StringUtils.defaultIfBlank(receiver.getServiceName(), receiver.getName()));
            // Every Receiver gets the same party, the request's partner id, or an empty Party
            // element when it is null.
            String party = StringEscapeUtils.escapeXml10(StringUtils.defaultString(request.getPartnerId()));
            String receiverElement = extended
                ? String.format("<Receiver><Party agency=\"\" scheme=\"\">%s</Party><Service>%s</Service></Receiver>", party, service)
                : String.format("<Receiver><Party>%s</Party><Service>%s</Service></Receiver>", party, service);
            String test = buildTest(receiver);
            if (test == null) {
                xslt.append("      ").append(receiverElement).append('\n');
            } else {
                // The test is escaped for the attribute: conditions a=1 and b<2 become "(a=1) or
                // (b&lt;2)".
                xslt.append("      <xsl:if test=\"").append(StringEscapeUtils.escapeXml10(test)).append("\">").append(receiverElement).append("</xsl:if>\n");
            }
        }
        xslt.append("    </").append(extended ? "xsl:element" : "Receivers").append(">\n  </xsl:template>\n</xsl:stylesheet>\n");
        return xslt.toString();
    }

    /**
     * The receiver's conditions or-ed; null when one of them is empty (the receiver is always
     * determined). A header or property condition can't be read in XSLT and is refused.
     */
    private static String buildTest(ReceiverSettings receiver) {
        List<String> conditions = new ArrayList<>();
        // Conditions are checked in list order: a blank one returns null at once, so a later "${"
        // condition is never reached, while a "${" before it still throws. An empty list also
        // yields null.
        for (String condition : receiver.getConditions()) {
            if (StringUtils.isBlank(condition)) {
                return null;
            }
            if (condition.contains("${")) {
                throw new ApplicationException(String.format(
                    "Condition \"%s\" of receiver %s reads a header or property and can't be written in XSLT", condition, receiver.getName()));
            }
            conditions.add(condition);
        }
        if (conditions.isEmpty()) {
            return null;
        }
        // A single condition is returned bare; two or more are each parenthesised so an inner "or"
        // or "and" keeps its grouping.
        return conditions.size() == 1 ? conditions.get(0) : conditions.stream().map(c -> "(" + c + ")").collect(Collectors.joining(" or "));
    }

    private static void requireUniqueOrderNumbers(List<ReceiverSettings> receivers) {
        // Receivers without an order number are skipped; names are grouped per number in list
        // order.
        Map<Integer, List<String>> orderNumberToReceivers = new HashMap<>();
        for (ReceiverSettings receiver : receivers) {
            if (receiver.getOrderNumber() != null) {
                orderNumberToReceivers.computeIfAbsent(receiver.getOrderNumber(), k -> new ArrayList<>()).add(receiver.getName());
            }
        }
        // Sorted because HashMap order varies; the sort is by string, so "10 (C, D)" comes before
        // "2 (A, B)".
        List<String> duplicates = orderNumberToReceivers.entrySet().stream()
            .filter(entry -> entry.getValue().size() > 1)
            .map(entry -> String.format("%d (%s)", entry.getKey(), String.join(", ", entry.getValue())))
            .sorted()
            .collect(Collectors.toList());
        if (!duplicates.isEmpty()) {
            throw new DuplicatedOrderNumberException(String.format("Order numbers must be unique: %s", String.join("; ", duplicates)), duplicates);
        }
    }
}
