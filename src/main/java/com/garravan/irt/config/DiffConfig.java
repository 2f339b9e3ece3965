/*
 * Assembles the comparators and diff printers that feed a single DiffHelper bean, covering EDI,
 * XML, JSON, text and binary content. Simple ones are constructed directly, and the EDI
 * comparators are chained through constructor arguments. The XML and JSON comparators and the JSON
 * printers refer to each other in cycles, so they are linked with setters after construction.
 * DiffHelper receives the top-level pieces and, like both XML printers, is set to ignore
 * namespaces.
 */
package com.garravan.irt.config;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.comparator.edi.EdiCollectionComparator;
import com.garravan.diff.core.comparator.edi.EdiInterchangeComparator;
import com.garravan.diff.core.comparator.edi.EdiSegmentComparator;
import com.garravan.diff.core.comparator.hex.BinaryDefaultComparator;
import com.garravan.diff.core.comparator.json.JsonCollectionComparator;
import com.garravan.diff.core.comparator.json.JsonObjectComparator;
import com.garravan.diff.core.comparator.text.TextDefaultComparator;
import com.garravan.diff.core.comparator.xml.XMLChildComparator;
import com.garravan.diff.core.comparator.xml.XMLCollectionComparator;
import com.garravan.diff.core.comparator.xml.XMLDefaultComparator;
import com.garravan.diff.core.printer.edi.EdiCollectionDiffPrinter;
import com.garravan.diff.core.printer.hex.BinaryDefaultDiffPrinter;
import com.garravan.diff.core.printer.json.JsonCollectionDiffPrinter;
import com.garravan.diff.core.printer.json.JsonDefaultDiffPrinter;
import com.garravan.diff.core.printer.json.JsonObjectDiffPrinter;
import com.garravan.diff.core.printer.text.TextDefaultDiffPrinter;
import com.garravan.diff.core.printer.xml.XMLChildDiffPrinter;
import com.garravan.diff.core.printer.xml.XMLDefaultDiffPrinter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DiffConfig {

    @Bean
    public EdiSegmentComparator ediSegmentComparator() {
        return new EdiSegmentComparator();
    }

    /**
     * Spring injects the singleton from ediSegmentComparator(), so this collection comparator and
     * the interchange comparator below share one segment comparator instance.
     */
    @Bean
    public EdiCollectionComparator ediCollectionComparator(EdiSegmentComparator ediSegmentComparator) {
        return new EdiCollectionComparator(ediSegmentComparator);
    }

    @Bean
    public EdiInterchangeComparator ediInterchangeComparator(EdiCollectionComparator ediCollectionComparator,
                                                             EdiSegmentComparator ediSegmentComparator) {
        return new EdiInterchangeComparator(ediCollectionComparator, ediSegmentComparator);
    }

    /**
     * The bean is named textCollectionComparator although its type is TextDefaultComparator;
     * diffHelper still receives it because its parameters match by type, which works while only
     * one bean of that type exists, and the same holds for binaryCollectionComparator.
     */
    @Bean
    public TextDefaultComparator textCollectionComparator() {
        return new TextDefaultComparator();
    }

    @Bean
    public BinaryDefaultComparator binaryCollectionComparator() {
        return new BinaryDefaultComparator();
    }

    @Bean
    public XMLDefaultComparator xmlDefaultComparator() {
        return new XMLDefaultComparator();
    }

    @Bean
    public XMLChildComparator xmlChildComparator() {
        return new XMLChildComparator();
    }

    @Bean
    public XMLCollectionComparator xmlCollectionComparator(XMLDefaultComparator xmlDefaultComparator) {
        XMLChildComparator xmlChildComparator = xmlChildComparator();
        XMLCollectionComparator xmlCollectionComparator = new XMLCollectionComparator();

        // The child and collection comparators reference each other, a cycle constructor injection
        // cannot build, so both are created first and then linked; each also gets the shared
        // default comparator.
        xmlChildComparator.setXmlDefaultComparator(xmlDefaultComparator);
        xmlChildComparator.setXmlCollectionComparator(xmlCollectionComparator);
        xmlCollectionComparator.setXmlChildComparator(xmlChildComparator);
        xmlCollectionComparator.setXmlDefaultComparator(xmlDefaultComparator);

        return xmlCollectionComparator;
    }

    @Bean
    public JsonObjectComparator jsonObjectComparator() {
        return new JsonObjectComparator();
    }

    @Bean
    public JsonCollectionComparator jsonCollectionComparator() {
        // As with XML, jsonObjectComparator() returns the singleton bean, so the links set on the
        // next lines are present on the objects diffHelper takes as its two JSON comparators.
        JsonObjectComparator jsonObjectComparator = jsonObjectComparator();
        JsonCollectionComparator jsonCollectionComparator = new JsonCollectionComparator();

        jsonObjectComparator.setJsonCollectionComparator(jsonCollectionComparator);
        jsonCollectionComparator.setJsonObjectComparator(jsonObjectComparator);

        return jsonCollectionComparator;
    }

    @Bean
    public JsonDefaultDiffPrinter jsonDefaultDiffPrinter() {
        return new JsonDefaultDiffPrinter();
    }

    @Bean
    public JsonObjectDiffPrinter jsonObjectDiffPrinter() {
        return new JsonObjectDiffPrinter();
    }

    @Bean
    public JsonCollectionDiffPrinter jsonCollectionDiffPrinter(JsonDefaultDiffPrinter jsonDefaultDiffPrinter) {
        // This is the same singleton lookup, so the object printer configured here is the one
        // injected into diffHelper; the collection and object printers point at each other and
        // share the one default printer passed in.
        JsonObjectDiffPrinter jsonObjectDiffPrinter = jsonObjectDiffPrinter();
        JsonCollectionDiffPrinter jsonCollectionDiffPrinter = new JsonCollectionDiffPrinter();

        jsonCollectionDiffPrinter.setJsonDefaultDiffPrinter(jsonDefaultDiffPrinter);
        jsonCollectionDiffPrinter.setJsonObjectDiffPrinter(jsonObjectDiffPrinter);
        jsonObjectDiffPrinter.setJsonDefaultDiffPrinter(jsonDefaultDiffPrinter);
        jsonObjectDiffPrinter.setJsonCollectionDiffPrinter(jsonCollectionDiffPrinter);

        return jsonCollectionDiffPrinter;
    }

    @Bean
    public XMLDefaultDiffPrinter xmlDefaultDiffPrinter() {
        XMLDefaultDiffPrinter diffPrinter = new XMLDefaultDiffPrinter();
        // The flag is set on the default printer and again on the child printer that wraps it, so
        // both levels skip namespace differences; diffHelper enables it as well.
        diffPrinter.setIgnoreNamespaces(true);
        return diffPrinter;
    }

    @Bean
    public XMLChildDiffPrinter xmlChildDiffPrinter(XMLDefaultDiffPrinter xmlDefaultDiffPrinter) {
        // The default XML printer is passed through the constructor rather than a setter, since no
        // cycle exists between these two.
        XMLChildDiffPrinter diffPrinter = new XMLChildDiffPrinter(xmlDefaultDiffPrinter);
        diffPrinter.setIgnoreNamespaces(true);
        return diffPrinter;
    }

    @Bean
    public EdiCollectionDiffPrinter ediCollectionDiffPrinter() {
        return new EdiCollectionDiffPrinter();
    }

    @Bean
    public TextDefaultDiffPrinter textCollectionDiffPrinter() {
        return new TextDefaultDiffPrinter();
    }

    @Bean
    public BinaryDefaultDiffPrinter binaryCollectionDiffPrinter() {
        return new BinaryDefaultDiffPrinter();
    }

    /**
     * Parameters are resolved by type, and what counts for DiffHelper is the argument order in the
     * constructor call below, which differs from this parameter list; xmlCollectionComparator,
     * ediCollectionComparator, xmlDefaultDiffPrinter and jsonDefaultDiffPrinter are not passed in
     * directly and reach DiffHelper only through the objects wired above.
     */
    @Bean
    public DiffHelper diffHelper(XMLDefaultComparator xmlDefaultComparator,
                                 EdiInterchangeComparator ediInterchangeComparator,
                                 TextDefaultComparator textDefaultComparator,
                                 BinaryDefaultComparator binaryDefaultComparator,
                                 JsonObjectComparator jsonObjectComparator,
                                 JsonCollectionComparator jsonCollectionComparator,
                                 XMLChildComparator xmlChildComparator,
                                 TextDefaultDiffPrinter textDefaultDiffPrinter,
                                 EdiCollectionDiffPrinter ediCollectionDiffPrinter,
                                 XMLChildDiffPrinter xmlChildDiffPrinter,
                                 BinaryDefaultDiffPrinter binaryDefaultDiffPrinter,
                                 JsonObjectDiffPrinter jsonObjectDiffPrinter,
                                 JsonCollectionDiffPrinter jsonCollectionDiffPrinter) {
        DiffHelper diffHelper = new DiffHelper(
            xmlDefaultComparator,
            xmlChildComparator,
            jsonObjectComparator,
            jsonCollectionComparator,
            textDefaultComparator,
            ediInterchangeComparator,
            binaryDefaultComparator,
            xmlChildDiffPrinter,
            textDefaultDiffPrinter,
            ediCollectionDiffPrinter,
            binaryDefaultDiffPrinter,
            jsonObjectDiffPrinter,
            jsonCollectionDiffPrinter);
        diffHelper.setIgnoreNamespaces(true);
        return diffHelper;
    }
}
