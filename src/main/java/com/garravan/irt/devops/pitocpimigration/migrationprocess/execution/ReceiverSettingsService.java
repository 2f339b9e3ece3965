/*
 * Builds the per-receiver routing settings of an integrated configuration and converts them into
 * receiver projection configs. getReceiverSettingsList first maps each receiver name to the
 * conditions of the receiver determination rules that name it. It then builds one ReceiverSettings
 * per receiver-interfaces entry, or reuses the settings list supplied with the request, depending
 * on the profile and on whether this is the initial check. On the initial check, the stored
 * choices (service name, exclusion flags, iflow migration data) are copied onto the freshly built
 * entries. receiverSettingsListToReceiverProjectionConfigs then flattens the result into nested
 * receiver and interface projection configs. The condition extractor is kept in a field and reused
 * by every call.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.ConditionExtractor;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.RoutingRuleToStringConverter;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ReceiverSettingsService {

    /**
     * Created in place rather than injected; Lombok leaves initialized final fields out of the
     * generated all-args constructor, so that constructor takes no arguments.
     */
    private final ConditionExtractor conditionExtractor = new ConditionExtractor(new RoutingRuleToStringConverter());

    /**
     * Chooses among three results: an empty list for pipeline inbound-processing or conversion
     * profiles, a freshly built list on the initial check, or the request's list on later checks.
     * On the initial check, when the request list is not empty, the stored values are merged onto
     * the fresh list. The condition map is computed before that choice, including on paths that
     * return the request list unchanged.
     */
    public List<ReceiverSettings> getReceiverSettingsList(
        IntegratedConfiguration750 integratedConfiguration,
        List<ReceiverSettings> migrationCheckRequestReceiverSettingsList,
        boolean isInitialCheck,
        ProfileType profileType
    ) {
        if (ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            return Collections.emptyList();
        }

        List<ReceiverDeterminationRule> receiverRules = integratedConfiguration.getReceivers().getReceiverRule();

        Map<String, Set<String>> receiverNameToConditions = getReceiverNameToConditionsMap(
            receiverRules,
            integratedConfiguration.getPrefixNamespaceMapping()
        );

        // On the initial check the configuration decides which receivers and interfaces exist; the
        // request list can only supply values for entries that match them by name.
        if (isInitialCheck) {
            List<ReceiverSettings> receiverSettingsList = buildReceiverSettingsList(
                integratedConfiguration.getReceiverInterfaces(), receiverNameToConditions,
                integratedConfiguration.getPrefixNamespaceMapping()
            );

            if (CollectionUtils.isEmpty(migrationCheckRequestReceiverSettingsList)) {
                return receiverSettingsList;
            }

            // The merge mutates the freshly built objects in place, so the returned list carries
            // the stored flags without being rebuilt.
            mergeReceiverSettingsLists(receiverSettingsList, migrationCheckRequestReceiverSettingsList);

            return receiverSettingsList;
        }
        // After the initial check, a non-empty request list is returned as it stands, so receivers
        // or interfaces added to the configuration since then do not appear. Only a null or empty
        // list triggers a rebuild.
        if (CollectionUtils.isEmpty(migrationCheckRequestReceiverSettingsList)) {
            return buildReceiverSettingsList(
                integratedConfiguration.getReceiverInterfaces(),
                receiverNameToConditions,
                integratedConfiguration.getPrefixNamespaceMapping()
            );
        }

        return migrationCheckRequestReceiverSettingsList;
    }

    /**
     * Produces one receiver config per settings entry, with its interface configs appended in list
     * order. The interface condition is the PI form, not the extracted string, and ignored is
     * always false at both levels.
     */
    public List<ReceiverProjectionConfig> receiverSettingsListToReceiverProjectionConfigs(
        List<ReceiverSettings> receiverSettingsList
    ) {
        List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();
        for (ReceiverSettings receiverSettings : receiverSettingsList) {
            ReceiverProjectionConfig receiverProjectionConfig =
                ReceiverProjectionConfig.builder()
                    .name(receiverSettings.getName())
                    .excluded(receiverSettings.isExcluded())
                    .ignored(false)
                    .build();
            receiverProjectionConfigs.add(receiverProjectionConfig);
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                InterfaceProjectionConfig interfaceProjectionConfig = InterfaceProjectionConfig.builder()
                    .mapping(interfaceSettings.getMapping())
                    .condition(interfaceSettings.getPiFormOfCondition())
                    .name(interfaceSettings.getName())
                    .excluded(interfaceSettings.isExcluded())
                    .ignored(false)
                    .build();
                receiverProjectionConfig.getInterfaceProjectionConfigs().add(interfaceProjectionConfig);
            }
        }
        return receiverProjectionConfigs;
    }

    /**
     * Receivers are matched by name; a configuration receiver without a stored counterpart keeps
     * the values it was built with. Interfaces are matched only within matched receivers.
     */
    private void mergeReceiverSettingsLists(
        List<ReceiverSettings> icoReceiverSettingsList,
        List<ReceiverSettings> storedReceiverSettingsList
    ) {
        Map<String, ReceiverSettings> storedReceiverNameToReceiverSettings = Utils.buildIdToObjectMap(storedReceiverSettingsList, ReceiverSettings::getName);
        for (ReceiverSettings icoReceiverSettings : icoReceiverSettingsList) {
            ReceiverSettings storedReceiverSettings = storedReceiverNameToReceiverSettings.get(icoReceiverSettings.getName());
            if (storedReceiverSettings == null) {
                continue;
            }
            icoReceiverSettings.setServiceName(
                storedReceiverSettings.getServiceName()
            );
            icoReceiverSettings.setExcluded(
                storedReceiverSettings.isExcluded()
            );

            // Grouping by the name-and-mapping key keeps duplicates in list order. Two rules
            // routing the same interface through the same mapping therefore stay as separate
            // entries that can be paired one by one.
            Map<String, List<InterfaceSettings>> icoInterfaceSettingsMap = Utils.buildMultiValueMapFromListPreservingDuplicates(
                icoReceiverSettings.getInterfaceSettingsList(),
                InterfaceSettings::getNameAndMappingKey,
                Function.identity()
            );
            Map<String, List<InterfaceSettings>> storedInterfaceSettingsMap = Utils.buildMultiValueMapFromListPreservingDuplicates(
                storedReceiverSettings.getInterfaceSettingsList(),
                InterfaceSettings::getNameAndMappingKey,
                Function.identity()
            );

            for (Entry<String, List<InterfaceSettings>> entry : icoInterfaceSettingsMap.entrySet()) {
                String key = entry.getKey();
                List<InterfaceSettings> icoInterfaceSettingsWithSameKey = entry.getValue();
                List<InterfaceSettings> storedInterfaceSettingsMapWithSameKey =
                    storedInterfaceSettingsMap.getOrDefault(key, Collections.emptyList());
                // Interfaces with the same key are paired by position; unmatched ones inherit the receiver's flag
                for (int i = 0; i < icoInterfaceSettingsWithSameKey.size(); i++) {
                    InterfaceSettings icoInterfaceSettings = icoInterfaceSettingsWithSameKey.get(i);
                    // Example: if the configuration has three entries with key K and the stored
                    // list has two, entries 0 and 1 take the stored exclusion flag and iflow
                    // migration data. Entry 2 takes only the receiver's exclusion flag.
                    if (i >= storedInterfaceSettingsMapWithSameKey.size()) {
                        icoInterfaceSettings.setExcluded(
                            storedReceiverSettings.isExcluded()
                        );
                    } else {
                        InterfaceSettings storedInterfaceSettings = storedInterfaceSettingsMapWithSameKey.get(i);
                        icoInterfaceSettings.setExcluded(
                            storedInterfaceSettings.isExcluded()
                        );
                        icoInterfaceSettings.setIflowMigrationData(
                            storedInterfaceSettings.getIflowMigrationData()
                        );
                    }
                }
            }
        }
    }

    /**
     * Example: rule A with condition c1 names R1 and R2, and rule B with c2 names R1; the result
     * is R1 → {c1, c2} and R2 → {c1}. The LinkedHashSet keeps first-seen order and drops a
     * repeated condition.
     */
    private Map<String, Set<String>> getReceiverNameToConditionsMap(
        List<ReceiverDeterminationRule> receiverRules,
        List<PrefixNamespaceMapping> prefixNamespaceMappings
    ) {
        Map<String, Set<String>> receiverNameToConditions = new HashMap<>();
        for (ReceiverDeterminationRule receiverRule : receiverRules) {
            // The condition is extracted once per rule and shared by every receiver that the rule
            // names.
            String condition = conditionExtractor.extractConditionOrGetEmptyString(receiverRule.getCondition(), prefixNamespaceMappings);
            for (CommunicationPartnerExtractor receiver : receiverRule.getReceiver()) {
                // This key must equal the receiver's toString() that buildReceiverSettingsList
                // looks up; if they differ, the receiver gets no conditions.
                String receiverName = ProIcoParser.getComponentName(receiver);
                Set<String> receiverConditions = receiverNameToConditions.computeIfAbsent(receiverName, k -> new LinkedHashSet<>());
                receiverConditions.add(condition);
            }
        }
        return receiverNameToConditions;
    }

    /**
     * Each interface of each receiver interface rule becomes one InterfaceSettings that carries
     * that rule's condition and mapping. A rule listing two interfaces therefore yields two
     * entries with the same condition and mapping.
     */
    private List<ReceiverSettings> buildReceiverSettingsList(
        List<ReceiverInterfaces> receiverInterfacesList,
        Map<String, Set<String>> receiverNameToConditions,
        List<PrefixNamespaceMapping> prefixNamespaceMappings
    ) {
        List<ReceiverSettings> receiverSettingsList = new ArrayList<>();
        for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
            ReceiverSettings receiverSettings = ReceiverSettings.builder()
                .name(receiverInterfaces.getReceiver().toString())
                .build();
            Set<String> conditions = receiverNameToConditions.get(receiverSettings.getName());
            // A receiver named by no determination rule keeps whatever conditions the builder gave
            // it.
            if (conditions != null) {
                receiverSettings.setConditions(conditions);
            }
            for (IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule : receiverInterfaces.getReceiverInterfaceRule()) {
                for (DesignObjectID receiverInterface : receiverInterfaceRule.getInterface()) {
                    // The extracted string and the parsed PI form are both kept; the projection
                    // configs read the PI form.
                    String condition = conditionExtractor.extractConditionOrGetEmptyString(receiverInterfaceRule.getCondition(), prefixNamespaceMappings);
                    receiverSettings.getInterfaceSettingsList()
                        .add(InterfaceSettings.builder()
                            .name(TrackedObject.extractName(receiverInterface))
                            .condition(condition)
                            .piFormOfCondition(ProIcoParser.parseCondition(receiverInterfaceRule.getCondition()))
                            .mapping(TrackedObject.extractName(receiverInterfaceRule.getMapping()))
                            .build());
                }
            }
            receiverSettingsList.add(receiverSettings);
        }
        return receiverSettingsList;
    }

}
