/*
 * Converts one integrated configuration into a MainProcessConversionResult by passing the result
 * and the ConversionInputData through a chain of ConversionHandlers. The factory methods build
 * either the full chain or a shorter chain for the pipeline inbound profile. convert first fills
 * the allowed headers according to the profile type and copies the namespace prefix mappings, then
 * hands control to the chain, then checks the finished result for parallel multicast components.
 * The chain is fixed at construction and checked for null both there and at the start of each
 * convert call.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.commons.Assert;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication.ReceiverCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.InterfaceRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.InterfaceSplitRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ReceiverDeterminationRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.routing.ReceiverRoutingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.SenderCommunicationHandler;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConversionProcessor {

    private final ConversionHandler conversionHandlerChain;

    public ConversionProcessor(ConversionHandler conversionHandlerChain) {
        this.conversionHandlerChain = conversionHandlerChain;
        validateHandlers();
    }

    public MainProcessConversionResult convert(ConversionInputData conversionInputData) {
        log.debug("#convert(ConversionInputData conversionInputData): {}", conversionInputData);
        validateHandlers();
        MainProcessConversionResult conversionResult = new MainProcessConversionResult();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();

        // getMigrationOptions never returns null because it creates a default when needed. Profile
        // types not listed here add no allowed headers.
        switch (conversionInputData.getMigrationOptions().getProfileType()) {
            case PIPELINE_INBOUND:
                conversionResult.getAllowedHeaders().add("testMode");
                break;
            case PIPELINE_INBOUND_CONVERSION:
                conversionResult.getAllowedHeaders().addAll(Arrays.asList("SAP_Sender", "SAP_SenderInterface", "SAP_MessageType", "testMode"));
                break;
            case PIPELINE_OUTBOUND:
                conversionResult.getAllowedHeaders().addAll(Arrays.asList("SAP_Sender", "SAP_SenderInterface", "SAP_Receiver", "SAP_ReceiverInterfaceIndex", "UniqueID", "testMode"));
                break;
            case B2B_SCENARIO:
                // B2B adds a single "*" entry instead of named headers.
                conversionResult.getAllowedHeaders().add("*");
                break;
            default:
                break;
        }

        // Set before the chain runs, so the mappings are already on the result while the handlers
        // process it.
        conversionResult.setPrefixNamespaceMappings(integratedConfiguration.getPrefixNamespaceMapping());

        conversionHandlerChain.process(conversionResult, conversionInputData);

        // The count is taken after the chain because the handlers produce the components. Any
        // count above zero flags the result and logs one warning, with the configuration ID as
        // context.
        int parallelMulticastElementsCount = conversionResult.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST);
        if (parallelMulticastElementsCount > 0) {
            conversionResult.setHasParallelMulticastAndNotUpdatedManuallyYet(true);
            MigrationLogger.addMessage(
                conversionInputData.getMigrationLogData(),
                MigrationLogType.WARNING,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Acme tool.",
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
            );
        }

        return conversionResult;
    }

    private void validateHandlers() {
        try {
            Assert.notNull(
                conversionHandlerChain,
                "Conversion handler chain must be defined"
            );
        } catch (IllegalArgumentException ex) {
            // The IllegalArgumentException raised by Assert.notNull is rethrown as a
            // ConversionException. Its message is kept and the original is attached as the cause.
            throw new ConversionException("Error occurred during conversion handler chain validation: " + ex.getMessage(), ex);
        }
    }

    /**
     * Links the handlers through withNext in the order written: sender communication, four routing
     * handlers, then receiver communication.
     */
    public static ConversionProcessor build() {
        ConversionHandler conversionHandlerChain = new SenderCommunicationHandler();
        conversionHandlerChain
            .withNext(new ReceiverRoutingHandler())
            .withNext(new ReceiverDeterminationRoutingHandler())
            .withNext(new InterfaceRoutingHandler())
            .withNext(new InterfaceSplitRoutingHandler())
            .withNext(new ReceiverCommunicationHandler());
        return new ConversionProcessor(conversionHandlerChain);
    }

    /**
     * Links only the sender and receiver communication handlers, so no routing handler runs for
     * this profile.
     */
    public static ConversionProcessor buildForPipelineInboundProfile() {
        ConversionHandler conversionHandlerChain = new SenderCommunicationHandler();
        conversionHandlerChain
            .withNext(new ReceiverCommunicationHandler());
        return new ConversionProcessor(conversionHandlerChain);
    }
}
