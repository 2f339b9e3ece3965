/*
 * Exercises the conversion classes directly, without a running application: static helpers
 * assemble directory DTOs (extractors, atomic conditions, condition blocks, a two-receiver
 * integrated configuration) and the tests feed them to ConversionProcessor, GraphToBpmnConverter,
 * ConditionExtractor, RoutingRuleToStringConverter and CpiFunctionLibraryParser. The first test
 * chains the conversion result into BPMN XML, which is parsed back with the Camunda model API so
 * its participants and flow conditions can be checked as elements. The parser tests give a library
 * entity its name and payload first, because parsing enriches that same entity in place.
 */
package com.garravan.irt.devops.pitocpimigration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.ConditionExtractor;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.RoutingRuleToStringConverter;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.mapping.CpiFunctionLibraryParser;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.junit.jupiter.api.Test;

/**
 * The PI to CPI conversion rules on small scenarios made here.
 */
class ConversionRulesTest {

    /**
     * Pairs an extractor type with its value; condition uses it for both sides of a comparison.
     */
    static Extractor extractor(ExtractorTypeCode type, String value) {
        Extractor extractor = new Extractor();
        extractor.setTypeID(type);
        extractor.setValue(value);
        return extractor;
    }

    /**
     * The left side is an XPath and the right side a constant, so each condition compares a
     * message field with a literal under an operator code such as EQ, GT, CP, NCP or EX.
     */
    static AtomicCondition condition(String xpath, String operator, String constant) {
        AtomicCondition condition = new AtomicCondition();
        condition.setLeftExtractor(extractor(ExtractorTypeCode.X_PATH, xpath));
        condition.setOperator(operator);
        condition.setRightExtractor(extractor(ExtractorTypeCode.CONSTANT, constant));
        return condition;
    }

    /**
     * Each argument list becomes one AtomicConditionBlock, in argument order; conditions inside a
     * block are joined by and, blocks by or, as the second test shows. An empty list still adds an
     * empty block.
     */
    static Condition blocks(List<AtomicCondition>... blocks) {
        Condition condition = new Condition();
        for (List<AtomicCondition> atomicConditions : blocks) {
            AtomicConditionBlock block = new AtomicConditionBlock();
            block.getAtomicCondition().addAll(atomicConditions);
            condition.getAtomicConditionBlock().add(block);
        }
        return condition;
    }

    /**
     * An order scenario: BS_ERP sends SI_Order_Out to BS_DE when the country is DE, to BS_US when
     * it starts with U; each receiver has one interface.
     */
    static IntegratedConfiguration750 orderScenario() {
        IntegratedConfiguration750 ico = new IntegratedConfiguration750();
        ico.setIntegratedConfigurationID(MessageHeaderID.builder().senderComponentID("BS_ERP").interfaceName("SI_Order_Out").interfaceNamespace("urn:a").build());
        // Each row is component, operator, constant: EQ with DE becomes the condition
        // /ns0:Order/Country = 'DE', and CP with the pattern U* becomes
        // starts-with(/ns0:Order/Country, 'U').
        for (String[] receiver : new String[][]{{"BS_DE", "EQ", "DE"}, {"BS_US", "CP", "U*"}}) {
            ReceiverDeterminationRule rule = new ReceiverDeterminationRule();
            rule.setCondition(blocks(List.of(condition("/ns0:Order/Country", receiver[1], receiver[2]))));
            CommunicationComponentID id = CommunicationComponentID.builder().partyID("").componentID(receiver[0]).build();
            // The receiver rule names its receiver through the directory mapper's conversion of
            // the same component id that the interface entry below uses.
            rule.getReceiver().add(IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationComponentIdToCommunicationPartnerExtractor(id));
            ico.getReceivers().getReceiverRule().add(rule);
            // Every receiver gets one receiver-interface entry with the single inbound interface
            // SI_Order_In, tied to it by component id.
            ReceiverInterfaces receiverInterfaces = new ReceiverInterfaces();
            receiverInterfaces.setReceiver(id);
            IntegratedConfigurationReceiverInterfaceRule interfaceRule = new IntegratedConfigurationReceiverInterfaceRule();
            interfaceRule.getInterface().add(DesignObjectID.builder().name("SI_Order_In").namespace("urn:a").build());
            receiverInterfaces.getReceiverInterfaceRule().add(interfaceRule);
            ico.getReceiverInterfaces().add(receiverInterfaces);
        }
        return ico;
    }

    @Test
    void receiversWithConditionsBecomeRoutersBehindAMulticastInTheIFlow() throws Exception {
        // Only the configuration is given; the four other inputs are empty maps.
        ConversionInputData input = new ConversionInputData(orderScenario(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
        MainProcessConversionResult result = ConversionProcessor.build().convert(input);

        // Two conditional receivers give one parallel multicast with one router per receiver, and
        // the result flags that multicast as not yet edited by hand.
        assertThat(result.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST)).isEqualTo(1);
        assertThat(result.calculateCountOfComponentsByType(CPIComponentType.ROUTER)).isEqualTo(2);
        assertThat(result.isHasParallelMulticastAndNotUpdatedManuallyYet()).isTrue();

        // No second argument is passed to the converter; the XML is parsed back so the assertions
        // read model elements rather than raw text.
        String bpmnXml = new GraphToBpmnConverter(new MigrationOptions()).convert(result, null).getBpmnXmlCpiIflow();
        BpmnModelInstance model = Bpmn.readModelFromStream(new ByteArrayInputStream(bpmnXml.getBytes(StandardCharsets.UTF_8)));
        // One participant for the sender, one for the integration process and one per receiver.
        assertThat(model.getModelElementsByType(Participant.class).stream().map(Participant::getName))
            .containsExactlyInAnyOrder("BS_ERP", "Integration Process", "BS_DE", "BS_US");
        // Only conditional sequence flows count; their expressions are the two receiver conditions
        // translated from EQ and CP.
        assertThat(model.getModelElementsByType(SequenceFlow.class).stream()
            .filter(flow -> flow.getConditionExpression() != null)
            .map(flow -> flow.getConditionExpression().getTextContent()).collect(Collectors.toList()))
            .containsExactlyInAnyOrder("/ns0:Order/Country = 'DE'", "starts-with(/ns0:Order/Country, 'U')");
        // Plain text checks for the endpoint and header-list markers the converter writes into the
        // XML, spelled as the converter writes them.
        assertThat(bpmnXml).contains("EndpointSender", "EndpointRecevier", "allowedHeaderList");
    }

    @Test
    void conditionBlocksAreOredAndTheirConditionsAnded() {
        // The condition paths below use the prefix ns, which this mapping binds.
        PrefixNamespaceMapping ns = new PrefixNamespaceMapping();
        ns.setPrefix("ns");
        ns.setURI("urn:a");
        // Worked through: block one joins Country EQ DE and Amount GT 100 with and, each constant
        // quoted; block two's EX is an existence test and leaves the bare path; both blocks are
        // parenthesised and joined by or.
        Condition condition = blocks(
            List.of(condition("/ns:Order/Country", "EQ", "DE"), condition("/ns:Order/Amount", "GT", "100")),
            List.of(condition("/ns:Order/Express", "EX", "")));

        // With the mapping given, the extractor renders the bound prefix ns as nsx in every path.
        assertThat(new ConditionExtractor(new RoutingRuleToStringConverter()).extractConditionOrGetEmptyString(condition, List.of(ns)))
            .isEqualTo("(/nsx:Order/Country = 'DE' and /nsx:Order/Amount > '100') or (/nsx:Order/Express)");
        // For an XPath, NCP with *x* becomes a negated contains over the text between the
        // wildcards.
        assertThat(new RoutingRuleToStringConverter().convert(condition("/a", "NCP", "*x*"))).isEqualTo("not(contains(/a, 'x'))");
        // For a header expression the same operator becomes a negated regex: the literal ab is
        // quoted between \Q and \E and the trailing wildcard becomes .*.
        assertThat(new RoutingRuleToStringConverter().convert(condition("${header.Country}", "NCP", "ab*"))).isEqualTo("${header.Country} not regex '\\Qab\\E.*'");
        // The empty second block adds nothing: the result is one parenthesised group with no
        // trailing or, and with no namespace mappings the path stays as it is.
        assertThat(new ConditionExtractor(new RoutingRuleToStringConverter()).extractConditionOrGetEmptyString(blocks(List.of(condition("/a", "EQ", "x")), List.of()), List.of()))
            .isEqualTo("(/a = 'x')");
    }

    @Test
    void functionLibraryMethodsAreParsedWithTheirParametersAndCommentedOnesSkipped() {
        CpiFunctionLibraryEntity library = new CpiFunctionLibraryEntity();
        // The name is split at the bar; the parser is expected to derive the namespace Lib$Util
        // from Lib and the file Util.groovy.
        library.parseName("Lib|acme/Util.groovy");
        // The payload holds a commented-out annotated method, which must be skipped, and two
        // annotated methods, the second with no space before its opening brace.
        library.setPayload(("""
            class Util {
              // @FunctionLibraryMethod(category = "x", title = "old", executionType = "y", key = "k0") public String old(
              @FunctionLibraryMethod(category = "Text", title = "upper", executionType = "SINGLE_VALUE", key = "k1")
              public String upper(@UDFParam(paramCategory = "Argument", title = "value") String value, Container container) {
                return value.toUpperCase();
              }
              @FunctionLibraryMethod(category = "Text", title = "trim", executionType = "SINGLE_VALUE", key = "k2")
              public String trim(@UDFParam(paramCategory = "Argument", title = "v") String v){
                return v.trim();
              }
            }
            """).getBytes(StandardCharsets.UTF_8));

        // Parsing fills the function list of the same entity it is given.
        new CpiFunctionLibraryParser().parsePayloadToEnrichCpiFunctionLibraryEntity(library);

        // Only the two uncommented methods are found.
        assertThat(library.getFunctions()).hasSize(2);
        CpiFunctionLibraryEntity.Function function = library.getFunctions().get(0);
        assertThat(function.getFns()).isEqualTo("Lib$Util");
        // The function name joins category and title, Text and upper; the Java name is the
        // method's own.
        assertThat(function.getFname()).isEqualTo("Text.upper");
        assertThat(function.getJavaFunctionName()).isEqualTo("upper");
        // Only parameters annotated with @UDFParam count, so upper's Container parameter is not
        // listed.
        assertThat(function.getParams()).extracting(CpiFunctionLibraryEntity.UDFParam::getParamName).containsExactly("value");
        assertThat(library.getFunctions().get(1).getParams()).extracting(CpiFunctionLibraryEntity.UDFParam::getParamName).containsExactly("v");
    }

    @Test
    void anUnparsableFunctionBlockIsRefused() {
        CpiFunctionLibraryEntity library = new CpiFunctionLibraryEntity();
        library.parseName("Lib|acme/Util.groovy");
        // An annotated method whose body never closes.
        library.setPayload("@FunctionLibraryMethod(title = \"t\") public String f() {".getBytes(StandardCharsets.UTF_8));

        // The parser throws rather than skipping the block.
        assertThatThrownBy(() -> new CpiFunctionLibraryParser().parsePayloadToEnrichCpiFunctionLibraryEntity(library))
            .hasMessageContaining("can't parse functionBlock");
    }
}
