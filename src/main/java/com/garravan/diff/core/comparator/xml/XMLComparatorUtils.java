/*
 * Builds element and attribute paths for dom4j elements and records attribute differences on
 * XmlElementDto wrappers. Path helpers replace namespace prefixes with the URIs declared on the
 * document root, drop namespaces by joining local names, or add 1-based sibling indexes to make a
 * path unique. compareAttributes collapses any attribute mismatch into one diff type on both
 * elements. compareAttributesWithAllDiffTypes appends one XmlAttributeDto per attribute to each
 * element's list, marked deleted, created, changed, unchanged or ignored. All methods are static,
 * and the compiled pattern is the only shared state.
 */
package com.garravan.diff.core.comparator.xml;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.xml.XmlAttributeDto;
import com.garravan.diff.core.dto.xml.XmlElementDto;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class XMLComparatorUtils {

    /**
     * Matches a slash, a prefix with no colon or slash, and its colon, so "/ns:item" yields the
     * prefix "ns".
     */
    private static final Pattern NAMESPACE_PREFIX_PATTERN = Pattern.compile("/([^:/]*):");

    /**
     * Only namespaces declared on the root element are collected, so a prefix declared deeper in
     * the document has no entry.
     */
    public static Map<String, String> buildNamespacePrefixToValueMap(Document document) {
        Map<String, String> namespacePrefixToValue = new HashMap<>();
        List<Namespace> namespaces = document.getRootElement().declaredNamespaces();
        for (Namespace namespace : namespaces) {
            namespacePrefixToValue.put(
                namespace.getPrefix(),
                namespace.getStringValue()
            );
        }
        return namespacePrefixToValue;
    }

    public static String calculatePathReplacingPrefixesWithNamespaceValues(Element currentElement, Map<String, String> namespacePrefixToValue) {
        // Example: the path "/root/ns:item" with ns mapped to "urn:x" matches "/ns:", which
        // becomes "/urn:x/", giving "/root/urn:x/item"; a path without prefixes passes through
        // unchanged.
        String childElementPath = currentElement.getPath();

        Matcher matcher = NAMESPACE_PREFIX_PATTERN.matcher(childElementPath);
        StringBuffer buf = new StringBuffer();
        while (matcher.find()) {
            String namespacePrefix = matcher.group(1);
            String namespaceValue = namespacePrefixToValue.get(namespacePrefix);
            matcher.appendReplacement(buf, "/" + namespaceValue + "/");
        }
        matcher.appendTail(buf);
        childElementPath = buf.toString();
        return childElementPath;
    }

    public static List<Element> getElementPathElements(Element currentElement) {
        List<Element> elements = new ArrayList<>();
        Element element = currentElement;
        while (element != null) {
            // Inserting at the front while climbing leaves the list ordered from the root down to
            // the element itself.
            elements.add(0, element);
            element = element.getParent();
        }
        return elements;
    }

    /**
     * Example: an element item under the root order gives "/order/item"; getName on a dom4j
     * element is its local name, so prefixes never appear.
     */
    public static String calculatePathWithoutNamespace(Element currentElement) {
        return getElementPathElements(currentElement).stream()
            .map(Node::getName)
            .collect(
                Collectors.joining(
                    "/",
                    "/",
                    ""
                )
            );
    }

    public static void compareAttributes(XmlElementDto oldVersion, XmlElementDto newVersion, ComparisonParameters comparisonParameters, DiffType changed, DiffType ignored) {
        // When both attribute sets match, neither diff type is touched; otherwise both elements
        // get the same value, and a null comparisonParameters counts as not ignoring.
        if (!XMLComparatorUtils.isElementsContainEqualsAttributes(oldVersion, newVersion)) {
            if (comparisonParameters != null && comparisonParameters.isIgnoreXmlAttributes()) {
                oldVersion.setDiffType(ignored);
                newVersion.setDiffType(ignored);
            } else {
                oldVersion.setDiffType(changed);
                newVersion.setDiffType(changed);
            }
        }
    }

    public static void compareAttributesWithAllDiffTypes(
        XmlElementDto oldVersion,
        XmlElementDto newVersion,
        ComparisonParameters comparisonParameters
    ) {
        // 1) Если включён флаг игнорировать XML-атрибуты — помечаем все IGNORED
        if (comparisonParameters != null && comparisonParameters.isIgnoreXmlAttributes()) {
            if (oldVersion != null) {
                markAttributesIgnored(oldVersion);
            }
            if (newVersion != null) {
                markAttributesIgnored(newVersion);
            }
            return;
        }

        // 2) Собираем Map<name, value> из current (локального) элемента
        Map<String, String> oldAttrs = mapAttributes(oldVersion);
        // Keys are qualified names, so attributes with the same local name but different prefixes
        // count as different attributes.
        Map<String, String> newAttrs = mapAttributes(newVersion);

        // 3) Если нет ни одного атрибута — выходим
        if (oldAttrs.isEmpty() && newAttrs.isEmpty()) {
            return;
        }

        // 4) Вычисляем «уникальные» пути (с индексами) для DTO
        String baseOldUnique = (oldVersion != null) ? getIndexedPath(oldVersion) : null;
        // A null side leaves its base paths null, but its attribute map is then empty, so no
        // attribute path is ever built from them.
        String baseNewUnique = (newVersion != null) ? getIndexedPath(newVersion) : null;

        // 5) Вычисляем «обычные» XPath для каждого из версий:
        String baseOld = (oldVersion != null)
            ? XMLComparatorUtils.calculatePathWithoutNamespace(oldVersion.getCurrentElement())
            : null;
        String baseNew = (newVersion != null)
            ? XMLComparatorUtils.calculatePathWithoutNamespace(newVersion.getCurrentElement())
            : null;

        // 6) Проставляем “удалённые” в старой версии и добавляем XmlAttributeDto в oldVersion.getAttributes()
        if (oldVersion != null) {
            // Example: old attributes id="1" type="a" and new id="2" code="b" record type as
            // deleted on the old element, code as created on the new one, and id as changed on
            // both.
            oldAttrs.keySet().stream()
                .filter(key -> !newAttrs.containsKey(key))
                .forEach(name -> {
                    String pathUnique = baseOldUnique + "/@" + name;
                    String path = baseOld + "/@" + name;
                    oldVersion.getAttributes().add(
                        new XmlAttributeDto(
                            name,
                            oldAttrs.get(name),
                            pathUnique,
                            path,
                            DiffType.XML_ATTRIBUTE_DELETED
                        )
                    );
                });
        }

        // 7) Проставляем “созданные” в новой версии и добавляем XmlAttributeDto в newVersion.getAttributes()
        if (newVersion != null) {
            newAttrs.keySet().stream()
                .filter(name -> !oldAttrs.containsKey(name))
                .forEach(name -> {
                    String pathUnique = baseNewUnique + "/@" + name;
                    String path = baseNew + "/@" + name;
                    newVersion.getAttributes().add(
                        new XmlAttributeDto(
                            name,
                            newAttrs.get(name),
                            pathUnique,
                            path,
                            DiffType.XML_ATTRIBUTE_CREATED
                        )
                    );
                });
        }

        // 8) Проставляем “общие” атрибуты (изменённые или неизменённые):
        oldAttrs.keySet().stream()
            .filter(newAttrs::containsKey)
            .forEach(name -> {
                // Only names present on both sides reach here, which needs both maps non-empty and
                // so both wrappers non-null.
                String oldVal = oldAttrs.get(name);
                String newVal = newAttrs.get(name);

                // 8.1) уникальные и обычные пути
                String pathOldUnique = baseOldUnique + "/@" + name;
                String pathOld      = baseOld     + "/@" + name;
                String pathNewUnique = baseNewUnique + "/@" + name;
                String pathNew      = baseNew     + "/@" + name;

                // 8.2) DiffType: если значения равны — NONE, иначе CHANGED
                DiffType type = Objects.equals(oldVal, newVal)
                    ? DiffType.XML_ATTRIBUTE_NONE
                    : DiffType.XML_ATTRIBUTE_CHANGED;

                // 8.3) Добавляем в old.getAttributes()
                oldVersion.getAttributes().add(
                    new XmlAttributeDto(name, oldVal, pathOldUnique, pathOld, type)
                );
                // 8.4) Добавляем в new.getAttributes()
                newVersion.getAttributes().add(
                    new XmlAttributeDto(name, newVal, pathNewUnique, pathNew, type)
                );
            });
    }

    private static Map<String, String> mapAttributes(XmlElementDto version) {
        if (version == null) {
            return Collections.emptyMap();
        }
        // A repeated qualified name keeps its first value, and LinkedHashMap keeps document
        // attribute order, which sets the order of the appended entries.
        return version.getCurrentElement().attributes().stream()
            .collect(
                Collectors.toMap(
                    attr -> attr.getQName().getQualifiedName(),
                    Attribute::getValue,
                    (a,b) -> a,
                    LinkedHashMap::new
                )
            );
    }

    /**
     * Строит «уникальный» XPath-путь (с индексами) до текущего элемента:
     * например, «/Envelope/Body[2]/OrderId». Если у предка нет одноимённых элементов, сегмент идёт без [n].
     */
    private static String getIndexedPath(XmlElementDto elementDto) {
        // Segments are pushed to the front while climbing, so the result runs from the root down;
        // indexOf plus one makes the sibling index 1-based.
        Element elem = elementDto.getCurrentElement();
        Deque<String> segments = new ArrayDeque<>();

        Element parent;
        while (elem != null) {
            parent = elem.getParent();
            String name = elem.getName();
            if (parent != null) {
                // есть предок – считаем, сколько в нём таких же тегов
                List<Element> siblings = parent.elements(name);
                if (siblings.size() > 1) {
                    // к какому по порядку одноимённому тегу относится данный elem
                    int idx = siblings.indexOf(elem) + 1;
                    segments.addFirst(name + "[" + idx + "]");
                } else {
                    segments.addFirst(name);
                }
            } else {
                // у самого верхнего (root-уровня) элемента просто имя
                segments.addFirst(name);
            }
            elem = parent;
        }
        return "/" + String.join("/", segments);
    }

    /**
     * Помечаем все атрибуты данного элемента как IGNORED, но сохраняем при этом:
     * - «короткое» имя атрибута (attr.getQName().getName()),
     * - значение attr.getValue(),
     * - «уникальный» путь (getIndexedPath(node) + "/@attrName"),
     * - обычный XPath (calculatePath(xmlElementDto) + "/@attrName").
     */
    private static void markAttributesIgnored(XmlElementDto xmlElementDto) {
        // Both base paths are computed once and shared by every attribute entry of this element.
        String path = calculatePath(xmlElementDto);
        String pathUnique = getIndexedPath(xmlElementDto);

        xmlElementDto.getCurrentElement().attributes().forEach(
            attr -> xmlElementDto.getAttributes().add(
                new XmlAttributeDto(
                    attr.getQName().getName(),
                    attr.getValue(),
                    pathUnique + "/@" + attr.getQName().getName(), // уникальный путь
                    path + "/@" + attr.getQName().getName(),       // обычный XPath
                    DiffType.XML_ATTRIBUTE_IGNORED
                )
            )
        );
    }

    /**
     * «Обычный» XPath (с namespace-префиксами, заменёнными на их URI, как в calculatePathReplacingPrefixesWithNamespaceValues).
     */
    private static String calculatePath(XmlElementDto xmlElementDto) {
        // The prefix map is rebuilt from the document root on every call.
        return XMLComparatorUtils.calculatePathReplacingPrefixesWithNamespaceValues(
            xmlElementDto.getCurrentElement(),
            XMLComparatorUtils.buildNamespacePrefixToValueMap(
                xmlElementDto.getCurrentElement().getDocument()
            )
        );
    }

    /**
     * Order-insensitive check: sizes must match, then each old attribute is paired with the first
     * new attribute of the same name, and their XML text must be equal. Example: a="1" b="2"
     * against b="2" a="1" is equal, but a="1" against a="2" is not.
     */
    private static boolean isElementsContainEqualsAttributes(XmlElementDto oldElement, XmlElementDto newElement) {
        List<Attribute> attributesOldElement = oldElement.getCurrentElement().attributes();
        List<Attribute> attributesNewElement = newElement.getCurrentElement().attributes();

        if (attributesOldElement.size() != attributesNewElement.size()) {
            return false;
        }

        for (Attribute oldAttribute : attributesOldElement) {
            Attribute newAttribute = null;
            for (Attribute attribute : attributesNewElement) {
                // Pairing uses the local name, while asXML writes the qualified name, so a change
                // of prefix alone also makes the sets unequal.
                if (StringUtils.equals(attribute.getName(), oldAttribute.getName())) {
                    newAttribute = attribute;
                    break;
                }
            }
            if (newAttribute == null || !StringUtils.equals(oldAttribute.asXML(), newAttribute.asXML())) {
                return false;
            }
        }
        return true;
    }

}
