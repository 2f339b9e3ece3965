/*
 * Marks parts of a compared XML tree as ignored according to configured XPath expressions, each
 * optionally followed by {{option,option}} rules. The constructor parses the expressions into a
 * map from XPath to parsed options. checkIgnoringForXmlElementDto then indexes the already built
 * DTO tree by unique path and evaluates each XPath against the root element's document. It routes
 * selected elements to handleElementIgnoring, which sets IGNORED, and selected attributes to
 * markIgnoredAttribute, which sets XML_ATTRIBUTE_IGNORED. The map is filled only in the
 * constructor.
 */
package com.garravan.diff.core.ignore;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.xml.XmlAttributeDto;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.ignore.option.ElementRuleOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

@Slf4j
public class XmlElementIgnoringHelper implements Serializable {

    /**
     * Splits an expression such as //a/b{{x,y}} into the XPath //a/b (group 1) and the option list
     * x,y (group 2). The character class matches any character, including line breaks, and group 1
     * is greedy, so the split happens at the last {{ whose text runs to a closing }} at the end.
     */
    private static final Pattern IGNORE_ITEMS_PATTERN = Pattern.compile("([\\P{M}\\p{M}]+)\\{\\{([\\P{M}\\p{M}]+)}}");
    /**
     * Detects a numeric position predicate like [2] or [ 3 ]; its presence switches attribute
     * matching to unique paths.
     */
    private static final Pattern INDEX_PREDICATE = Pattern.compile("\\[\\s*\\d+\\s*\\]");
    private static final String NAMESPACE_REMOVAL_PREDICATE = "(?<!@)\\b[\\p{L}_][\\p{L}\\p{N}_\\-.]*:";

    /**
     * Keyed by XPath text, so a repeated expression keeps only its last parsed option list; an
     * empty list means ignore unconditionally.
     */
    private final Map<String, List<ElementRuleOption>> xPathExpressionToElementRuleOptionsMap = new HashMap<>();

    public XmlElementIgnoringHelper(List<String> ignoredItemExpressions) {
        for (String ignoreItemExpression : ignoredItemExpressions) {
            Matcher matcher = IGNORE_ITEMS_PATTERN.matcher(ignoreItemExpression);
            String xpath = ignoreItemExpression;
            List<ElementRuleOption> elementRuleOptions = new ArrayList<>();
            if (matcher.matches()) {
                boolean atLeastOneOptionIsValid = false;
                xpath = matcher.group(1);
                String options = matcher.group(2);
                // Options are split on commas; each one that fails to parse is logged and skipped,
                // and the ones that parse are kept.
                for (String option : options.split(",")) {
                    try {
                        elementRuleOptions.add(ElementRuleOption.createFromString(option));
                        atLeastOneOptionIsValid = true;
                    } catch (Exception ex) {
                        log.warn(String.format("Couldn't parse rule option '%s' for XPath '%s': %s", option, xpath, ex.getMessage()));
                    }
                }
                // An expression whose options all failed is not registered at all, so it ignores
                // nothing rather than becoming an unconditional ignore.
                if(atLeastOneOptionIsValid) {
                    xPathExpressionToElementRuleOptionsMap.put(xpath, elementRuleOptions);
                }
            } else {
                // Without the {{...}} suffix the whole string is the XPath and it maps to an empty
                // list, meaning an unconditional ignore.
                xPathExpressionToElementRuleOptionsMap.put(xpath, elementRuleOptions);
            }

        }
    }

    /**
     * Returns an empty list for an unknown XPath, which looks the same as a registered XPath
     * without options.
     */
    public List<ElementRuleOption> getRuleOptionsForXPath(String xPath) {
        return xPathExpressionToElementRuleOptionsMap.getOrDefault(xPath, new ArrayList<>());
    }

    /**
     * Marks elements and attributes selected by the configured XPath expressions as ignored.
     *
     * @param xmlElementDto root of the compared element tree
     */
    public void checkIgnoringForXmlElementDto(XmlElementDto xmlElementDto) {
        log.debug("#checkIgnoringForXmlElementDto(XmlElementDto xmlElementDto): {}", xmlElementDto);
        Element currentElement = xmlElementDto.getCurrentElement();
        // The index holds only DTOs whose type is neither NONE nor IGNORED, and only children
        // already built, so unchanged or already ignored elements are never marked here.
        Map<String, XmlElementDto> uniquePathToXmlElementDtoMap = new HashMap<>();
        buildUniquePathToXmlElementDtoMap(xmlElementDto, uniquePathToXmlElementDtoMap);

        for (Map.Entry<String, List<ElementRuleOption>> entry : xPathExpressionToElementRuleOptionsMap.entrySet()) {
            String xpathExpression = entry.getKey();
            List<ElementRuleOption> elementRuleOptions = entry.getValue();

            // The XPath runs against the whole document owning the root element; selected elements
            // with no indexed DTO are simply not found in the map.
            List<Node> nodes = XMLUtils.selectNodes(currentElement.getDocument(), xpathExpression);
            for (Node node : nodes) {
                // Only elements and attributes are handled; text or other nodes the XPath selects
                // are skipped. Each attribute match restarts the search from the root.
                if (node instanceof DefaultElement) {
                    handleElementIgnoring(uniquePathToXmlElementDtoMap, (DefaultElement) node, elementRuleOptions);
                }
                else if (node instanceof DefaultAttribute) {
                    markIgnoredAttribute(xmlElementDto, (DefaultAttribute) node, xpathExpression);
                }
            }
        }
    }

    /**
     * Returns null or blank input unchanged; otherwise drops every element namespace prefix, e.g.
     * /p:a/p:b becomes /a/b.
     */
    String stripNamespacePrefixesFromPath(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        return path.replaceAll(NAMESPACE_REMOVAL_PREDICATE, "");
    }

    private boolean markIgnoredAttribute(XmlElementDto node,
                                         DefaultAttribute defaultAttribute, String xpathExpression) {
        boolean useUnique = INDEX_PREDICATE.matcher(xpathExpression).find();
        // Only the dom4j path has prefixes stripped; the DTO's path is compared as stored.
        String target = useUnique ? stripNamespacePrefixesFromPath(defaultAttribute.getUniquePath())
                : stripNamespacePrefixesFromPath(defaultAttribute.getPath());
        for (XmlAttributeDto attr : node.getAttributes()) {
            String candidate = useUnique ? attr.getUniquePath() : attr.getPath();
            log.debug("candidate={}, target={}", candidate, target);
            if (target.equals(candidate)) {
                attr.setDiffType(DiffType.XML_ATTRIBUTE_IGNORED);
                if (useUnique) {
                    return true;
                }
            }
        }
        // getChildren builds child DTOs lazily, so this walk may create DTOs for subtrees not
        // built before; their attribute lists start empty.
        for (XmlElementDto child : node.getChildren()) {
            if (markIgnoredAttribute(child, defaultAttribute, xpathExpression)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the selected element and every indexed descendant. For /root/a[1], the keys /root/a[1]
     * and /root/a[1]/b match but /root/a[10] does not, since the trailing slash in the check keeps
     * sibling indices apart.
     */
    private void handleElementIgnoring(
        Map<String, XmlElementDto> uniquePathToXmlElementDtoMap,
        DefaultElement ignoredElement,
        List<ElementRuleOption> elementRuleOptions
    ) {
        for (String uniquePath : uniquePathToXmlElementDtoMap.keySet()) {
            if (!uniquePath.equals(ignoredElement.getUniquePath())
                && !uniquePath.contains(ignoredElement.getUniquePath() + "/")) {
                continue;
            }
            XmlElementDto ignoredXmlElementDto = uniquePathToXmlElementDtoMap.get(uniquePath);
            // No options means an unconditional ignore. Otherwise each element, descendants
            // included, is tested with its own text against its counterpart's text (null when it
            // has no counterpart), and the first option that matches marks it.
            if (CollectionUtils.isEmpty(elementRuleOptions)) {
                ignoredXmlElementDto.setDiffType(DiffType.IGNORED);
                continue;
            }
            for (ElementRuleOption elementRuleOption : elementRuleOptions) {
                if (elementRuleOption.matches(
                    ignoredXmlElementDto.getCurrentElement().getStringValue(),
                    ignoredXmlElementDto.getTargetXmlElementDto() != null ? ignoredXmlElementDto.getTargetXmlElementDto().getCurrentElement().getStringValue() : null
                )) {
                    ignoredXmlElementDto.setDiffType(DiffType.IGNORED);
                    break;
                }
            }
        }
    }

    /**
     * Walks only children already built, so it never triggers lazy creation; a DTO with no dom4j
     * element stops its whole branch.
     */
    private void buildUniquePathToXmlElementDtoMap(XmlElementDto xmlElementDto, Map<String, XmlElementDto> pathToXmlElementDtoMap) {
        if (xmlElementDto.getCurrentElement() == null) {
            return;
        }
        if (!xmlElementDto.getDiffType().equals(DiffType.NONE) && !xmlElementDto.getDiffType().equals(DiffType.IGNORED)) {
            pathToXmlElementDtoMap.put(xmlElementDto.getCurrentElement().getUniquePath(), xmlElementDto);
        }
        if (CollectionUtils.isNotEmpty(xmlElementDto.getAlreadyInitializedChildren())) {
            for (XmlElementDto childXmlElementDto : xmlElementDto.getAlreadyInitializedChildren()) {
                buildUniquePathToXmlElementDtoMap(childXmlElementDto, pathToXmlElementDtoMap);
            }
        }
    }

}
