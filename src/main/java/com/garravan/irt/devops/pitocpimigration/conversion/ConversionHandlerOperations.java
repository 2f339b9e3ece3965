/*
 * Steps the handlers inherit: picking a channel's migration template, collecting template
 * parameters, looking up prepared mappings and running a template. findXslt supplies the XsltData
 * that both handleXslt methods pass to applyMigrationTemplate. That method copies the template's
 * key/value output into the message flow's properties.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Steps shared by the conversion handlers. A channel becomes the adapter of a message flow by its
 * migration template: an XSLT that reads the PI channel XML and writes the adapter's properties as
 * {@code <properties><property><key/><value/></property>...</properties>}.
 */
public class ConversionHandlerOperations {

    /**
     * A root element with no content, so any template path into the channel finds nothing.
     */
    private static final byte[] EMPTY_CHANNEL = "<CommunicationChannel/>".getBytes(StandardCharsets.UTF_8);

    /**
     * For a flow without a PI channel (a ProcessDirect sender, for example) the template runs on an
     * empty channel, so only its constants and parameters count.
     */
    protected void handleXsltTransformationForEmptyChannel(MainProcessConversionResult result,
                                                           MessageFlowEdge messageFlowEdge,
                                                           XsltData xsltData,
                                                           Map<String, Object> parameters) {
        applyMigrationTemplate(messageFlowEdge, EMPTY_CHANNEL, xsltData, parameters);
    }

    protected void handleXsltTransformation(MainProcessConversionResult result,
                                            MessageFlowEdge messageFlowEdge,
                                            ChannelData channelData,
                                            XsltData xsltData,
                                            Map<String, Object> parameters) {
        applyMigrationTemplate(messageFlowEdge, channelData.getPayload(), xsltData, parameters);
    }

    /**
     * The template for the channel's direction and adapter; an adapter the program doesn't know
     * takes the template for UNDEFINED adapters.
     */
    protected XsltData findXslt(ConversionInputData input, CommunicationChannelDirection direction, ChannelData channelData) {
        AdapterType adapterType;
        try {
            // Upper-casing with the root locale lets a name in any case match a constant. A name
            // with no matching constant makes valueOf throw, and the catch turns that into
            // UNDEFINED.
            adapterType = AdapterType.valueOf(String.valueOf(channelData.getCommunicationChannel().getAdapterType()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            adapterType = AdapterType.UNDEFINED;
        }
        XsltData xsltData = input.getXsltMap().get(new XsltKey(direction, adapterType));
        // The second lookup uses the UNDEFINED template for the same direction. If neither exists
        // the result is null, which applyMigrationTemplate treats as no template.
        return xsltData != null ? xsltData : input.getXsltMap().get(new XsltKey(direction, AdapterType.UNDEFINED));
    }

    /**
     * The prepared operation mapping with the given id, null when the scenario's data has none.
     */
    protected OperationMappingEntity getOperationMappingEntityById(ConversionInputData input, DesignObjectID operationMappingId) {
        return input.getOperationMappingEntityMap().get(operationMappingId);
    }

    /**
     * The parameters every migration template may read.
     */
    protected Map<String, Object> templateParameters(ConversionInputData input) {
        // A new map is made on each call, so a handler can add its own parameters before passing
        // it on. Values are null when a name isn't set.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("iflowTechnicalName", input.getIflowParameters().getIflowTechnicalName());
        parameters.put("iflowDisplayedName", input.getIflowParameters().getIflowDisplayedName());
        parameters.put("icoName", input.getIcoParameters().getIcoName());
        return parameters;
    }

    /**
     * Without a template the flow keeps no adapter properties. A template that fails or writes
     * something else than properties stops the conversion.
     */
    private void applyMigrationTemplate(MessageFlowEdge messageFlowEdge, byte[] channelXml, XsltData xsltData, Map<String, Object> parameters) {
        // Returns before touching the flow, so the properties it already has stay as they are.
        if (xsltData == null || xsltData.getXsltPayload() == null) {
            return;
        }
        try {
            // The template is compiled from its bytes for this call only, with the factory's
            // default settings.
            Transformer transformer = TransformerFactory.newInstance()
                .newTransformer(new StreamSource(new ByteArrayInputStream(xsltData.getXsltPayload())));
            parameters.forEach((name, value) -> {
                // Transformer.setParameter rejects null values, so an unset name is skipped and
                // the template's own xsl:param default applies.
                if (value != null) {
                    transformer.setParameter(name, value);
                }
            });
            StringWriter output = new StringWriter();
            transformer.transform(new StreamSource(new ByteArrayInputStream(channelXml)), new StreamResult(output));
            // The output is parsed again as XML; text that isn't well-formed throws here and is
            // wrapped below.
            Document properties = new SAXBuilder().build(new ByteArrayInputStream(output.toString().getBytes(StandardCharsets.UTF_8)));
            // Only direct children named property count; the root's name isn't checked, and other
            // children are ignored.
            for (Element property : properties.getRootElement().getChildren("property")) {
                // The key is trimmed but the value is kept as written, so whitespace in values
                // survives. A repeated key keeps its last value.
                messageFlowEdge.getProperties().put(property.getChildTextTrim("key"), property.getChildText("value"));
            }
        } catch (Exception ex) {
            // Every failure, whether in compiling, transforming or parsing, leaves with the
            // template name in the message and the original exception as cause.
            throw new ConversionException(String.format("Migration template %s can't be applied: %s", xsltData.getMigrationTemplateName(), ex.getMessage()), ex);
        }
    }
}
