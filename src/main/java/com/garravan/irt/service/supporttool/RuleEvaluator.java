/*
 * Static XPath helpers for alert rules. Each public method parses its XML afresh into a DOM, with
 * DOCTYPE declarations rejected, and builds a new XPath whose variable resolver supplies
 * $serverUrl and $agentId. buildSubjectAndMessage first tests the rule with matches and then fills
 * both templates on the same document. findMatchingRule tries the rules in step order, with both
 * variables resolving to empty strings. suggestXPathExpression walks the DOM to propose a rule
 * expression. Parse and XPath errors surface as ApplicationException.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.supporttool.Rule;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Applies alert rules to alert XML. A rule matches when its XPath selects at least one node (or
 * evaluates to true). Subject and message are templates in which every {expression} is replaced by
 * the string value of that XPath expression on the alert; the expressions may use the variables
 * $serverUrl (the program's base URL) and $agentId (the agent of the consumer).
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RuleEvaluator {

    /**
     * Matches braces around one or more non-brace characters. "Code {/Alert/ErrCode}" yields
     * "/Alert/ErrCode"; "{}" is left as literal text, and in "{a{b}}" only "{b}" matches.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");

    /**
     * The rule's subject and message built from the alert XML, or an unsuccessful result when the
     * rule's XPath does not match it.
     */
    public static ConversionResult buildSubjectAndMessage(Rule rule, String alertXml, String serverUrl, String agentId) {
        // Parsed once and reused for the match test and both templates.
        Document document = parse(alertXml);
        XPath xpath = newXPath(serverUrl, agentId);
        if (!matches(xpath, rule.getXpath(), document)) {
            // On no match, subject and message stay null and no template is evaluated.
            return new ConversionResult(false, null, null);
        }
        // fillTemplate returns null for a null subject or message template.
        return new ConversionResult(true, fillTemplate(xpath, rule.getSubject(), document), fillTemplate(xpath, rule.getMessage(), document));
    }

    /**
     * The rules in ascending step number: the first whose XPath matches the alert XML.
     */
    public static Rule findMatchingRule(List<Rule> rules, String alertXml) {
        Document document = parse(alertXml);
        // With null arguments the resolver returns "" for both variables, so any rule that tests
        // $serverUrl or $agentId is matched against empty strings here.
        XPath xpath = newXPath(null, null);
        // Sorting a copy leaves the caller's list order untouched. List.sort is stable, so rules
        // with equal step numbers keep their input order.
        List<Rule> sorted = new ArrayList<>(rules);
        sorted.sort((first, second) -> Integer.compare(first.getStepNum(), second.getStepNum()));
        for (Rule rule : sorted) {
            if (matches(xpath, rule.getXpath(), document)) {
                return rule;
            }
        }
        // Null when the list is empty or no rule matches.
        return null;
    }

    /**
     * An XPath that selects the first leaf element with text of the XML by its path from the root
     * and its text, e.g. /Alert/ErrCode[text()='E1'].
     */
    public static String suggestXPathExpression(String xml) {
        Element leaf = findFirstLeafWithText(parse(xml).getDocumentElement());
        if (leaf == null) {
            // No leaf with text, as in <Alert><Empty/></Alert>, gives just the root path "/Alert";
            // the XML is parsed a second time here.
            return "/" + parse(xml).getDocumentElement().getNodeName();
        }
        StringBuilder path = new StringBuilder();
        // The walk stops at the Document node, the first ancestor that is not an Element. ErrCode
        // under Alert builds "/Alert/ErrCode".
        for (Node node = leaf; node instanceof Element; node = node.getParentNode()) {
            path.insert(0, "/" + node.getNodeName());
        }
        String text = leaf.getTextContent().trim();
        // Text containing an apostrophe is wrapped in double quotes, so O'Neil becomes "O'Neil";
        // any other text gets single quotes.
        String literal = text.contains("'") ? "\"" + text + "\"" : "'" + text + "'";
        return path + "[text()=" + literal + "]";
    }

    /**
     * Depth-first and in document order. An element with element children is never returned
     * itself, and leaves holding only whitespace are skipped.
     */
    private static Element findFirstLeafWithText(Element element) {
        NodeList children = element.getChildNodes();
        boolean hasElementChildren = false;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element child) {
                hasElementChildren = true;
                Element leaf = findFirstLeafWithText(child);
                if (leaf != null) {
                    return leaf;
                }
            }
        }
        return !hasElementChildren && StringUtils.isNotBlank(element.getTextContent()) ? element : null;
    }

    private static boolean matches(XPath xpath, String expression, Document document) {
        try {
            // A node set matches when it holds at least one node.
            Object result = xpath.evaluate(expression, document, XPathConstants.NODESET);
            return ((NodeList) result).getLength() > 0;
        } catch (XPathExpressionException ex) {
            // not a node set: a boolean, number or string expression
            try {
                // Expressions that cannot yield a node set, such as count(/Alert/Item) > 2, are
                // retried as booleans. A non-empty string or a non-zero number counts as true.
                return (Boolean) xpath.evaluate(expression, document, XPathConstants.BOOLEAN);
            } catch (XPathExpressionException booleanEx) {
                // Only an expression that fails both evaluations, such as bad syntax, is reported,
                // and it is reported with the error from the boolean attempt.
                throw new ApplicationException(String.format("Invalid XPath expression %s: %s", expression, booleanEx.getMessage()), booleanEx);
            }
        }
    }

    private static String fillTemplate(XPath xpath, String template, Document document) {
        if (template == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value;
            try {
                // String evaluation of an empty node set gives "", so a placeholder whose path
                // finds nothing disappears. "Code {/Alert/ErrCode}" with <ErrCode>E1</ErrCode>
                // becomes "Code E1".
                value = xpath.evaluate(matcher.group(1), document);
            } catch (XPathExpressionException ex) {
                throw new ApplicationException(String.format("Invalid XPath expression %s in template: %s", matcher.group(1), ex.getMessage()), ex);
            }
            // quoteReplacement keeps any $ or \ in the value literal instead of treating it as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static XPath newXPath(String serverUrl, String agentId) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Any variable name other than these two resolves to "" instead of raising an error.
        xpath.setXPathVariableResolver((QName name) -> switch (name.getLocalPart()) {
            case "serverUrl" -> StringUtils.defaultString(serverUrl);
            case "agentId" -> StringUtils.defaultString(agentId);
            default -> "";
        });
        return xpath;
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any input containing a DOCTYPE declaration fails to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            // Every failure is wrapped here, including the NullPointerException that new
            // StringReader throws for null XML.
            throw new ApplicationException(String.format("Alert XML cannot be parsed: %s", ex.getMessage()), ex);
        }
    }

    @Getter
    @RequiredArgsConstructor
    public static class ConversionResult {

        /**
         * When this is false, subject and message are both null.
         */
        private final boolean conversionSuccessful;
        private final String subject;
        private final String message;
    }
}
