/*
 * Serves the /api/rule REST endpoints: creating, updating, reading and deleting rules, trying a
 * rule's subject and message against test XML, test-firing its email or HTTP integrations,
 * suggesting an XPath expression and listing example test XML per platform. Each handler gets the
 * caller's organization id from UserService, maps the request body to a Rule through
 * RuleStructMapper and hands off to RuleService, ExternalIntegrationService or
 * ExternalIntegrationProcessor. The result is wrapped in a ResponseDto. Create and update first
 * make any new email integrations and add their ids to the list saved with the rule. The test
 * endpoints must call enrichRuleWithConsumer before they read the rule's consumer.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.dto.response.RuleEvaluationResponse;
import com.garravan.irt.common.dto.structmapper.RuleStructMapper;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.ExternalIntegrationService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.supporttool.RuleEvaluator;
import com.garravan.irt.service.supporttool.RuleService;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.common.util.Validator.argValidator;
import static com.garravan.irt.common.util.Validator.argsValidator;
import static com.garravan.irt.service.supporttool.RuleEvaluator.buildSubjectAndMessage;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@RestController
@RequestMapping("/api/rule")
public class RuleController {

    private final RuleService ruleService;
    private final UserService userService;
    private final ExternalIntegrationService externalIntegrationService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;
    /**
     * Base URL read from the report.url property; it is used only as an argument to
     * RuleEvaluator.buildSubjectAndMessage when a rule message is tested.
     */
    private final String serverUrl;

    public RuleController(
        RuleService ruleService,
        UserService userService,
        ExternalIntegrationService externalIntegrationService,
        ExternalIntegrationProcessor externalIntegrationProcessor,
        @Value("${report.url}") String serverUrl
    ) {
        this.ruleService = ruleService;
        this.userService = userService;
        this.externalIntegrationService = externalIntegrationService;
        this.externalIntegrationProcessor = externalIntegrationProcessor;
        this.serverUrl = serverUrl;
    }

    /**
     * Create new Rule.
     *
     * @param createRuleRequest CreateRuleRequest to create a Rule
     * @return ResponseDto with the created Rule
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createRule(@RequestBody CreateRuleRequest createRuleRequest) {
        log.info("POST /api/rule {}", createRuleRequest);

        // One organization id scopes both the new email integrations and the rule, so they all
        // belong to the same organization.
        String organizationId = userService.retrieveOrganizationId();

        Rule rule = RuleStructMapper.INSTANCE.transformCreateRuleRequestToRule(createRuleRequest);

        // New ids are added to the request's own list, not to a copy, so that list must be
        // mutable. Ids already given come first, then the new ones in request order. For example,
        // ["a"] plus two new emails becomes ["a", id1, id2].
        List<String> externalIntegrationIds = createRuleRequest.getExternalIntegrationIds();

        // Each new email integration is made before the rule is saved, so its id exists when
        // createRule links it. If a later creation or createRule throws, integrations made earlier
        // in this loop are not removed here.
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : createRuleRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
                createExternalIntegrationRequest,
                organizationId,
                userService.retrieveCurrentUserName()
            );
            externalIntegrationIds.add(externalIntegration.getId());
        }

        // The rule is saved with the combined list of existing and new integration ids under the
        // caller's organization.
        ruleService.createRule(rule, externalIntegrationIds, organizationId);

        log.info("POST /api/rule {} successfully finished", createRuleRequest);

        // The response carries the same Rule instance that was passed to createRule.
        return ResponseDto.create().message("Rule was successfully created").data(rule);
    }

    /**
     * Update Rule.
     *
     * @param updateRuleRequest UpdateRuleRequest to update the Rule
     * @return ResponseDto with the updated Rule
     */
    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateRule(@RequestBody UpdateRuleRequest updateRuleRequest) {
        log.info("PUT /api/rule {}", updateRuleRequest);

        // As in createRule, the organization id scopes both the new integrations and the rule
        // update.
        String organizationId = userService.retrieveOrganizationId();

        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(updateRuleRequest);

        // As in createRule, new integration ids are added to the request's own list, after the ids
        // already given.
        List<String> externalIntegrationIds = updateRuleRequest.getExternalIntegrationIds();

        // New email integrations are made before updateRule runs, so the update can link them by
        // id.
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : updateRuleRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
                createExternalIntegrationRequest,
                organizationId,
                userService.retrieveCurrentUserName()
            );
            externalIntegrationIds.add(externalIntegration.getId());
        }

        // The rule is updated with the combined list of old and new integration ids for the
        // caller's organization.
        ruleService.updateRule(rule, externalIntegrationIds, organizationId);

        log.info("PUT /api/rule successfully finished: {}", rule);

        return ResponseDto.create().message("Rule was successfully updated").data(rule);
    }

    /**
     * Test Rule message.
     *
     * @param rule the Rule to test
     * @return ResponseDto with RuleEvaluationResponse
     */
    @PostMapping(path = "/test-rule-message", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleMessage(@RequestBody Rule rule) {
        log.info("POST /api/rule/test-rule-message {}", rule);

        // Validation runs in two stages. The first throwIfAtLeastOneErrorRegistered stops a null
        // rule before rule.getSubject() is called. After that, the checks on subject, message,
        // XPath and test XML are collected and reported together in one throw. The XPath check
        // fails when the XPath is blank or too long: 1000 characters passes, 1001 fails.
        argsValidator()
            .requireObjectIsNotNull(rule, "Rule must be defined")
            .throwIfAtLeastOneErrorRegistered()
            .requireStringIsNotBlank(rule.getSubject(), "Rule subject must be defined")
            .requireStringIsNotBlank(rule.getMessage(), "Rule message must be defined")
            .requireConditionIsMet(
                () -> isNotBlank(rule.getXpath()) && rule.getXpath().length() <= 1000,
                "XPath expression should be less or equal to 1000 characters"
            )
            .requireStringIsNotBlank(rule.getTestXml(), "Rule Test XML must be defined")
            .throwIfAtLeastOneErrorRegistered();

        // The response is filled in step by step. Whether evaluation succeeds or fails, the caller
        // gets a normal body rather than an error status.
        RuleEvaluationResponse ruleEvaluationResponse = new RuleEvaluationResponse();

        // Any exception from enrichment or evaluation is caught and turned into status false with
        // the exception's message, instead of being passed up to the client.
        try {
            // This must run before the next line, which reads rule.getConsumer().getAgentId(). If
            // no consumer is set, the resulting exception is caught below.
            ruleService.enrichRuleWithConsumer(rule);

            // Evaluates the rule's subject and message against the submitted test XML, using the
            // server URL and the consumer's agent id.
            RuleEvaluator.ConversionResult conversionResult = buildSubjectAndMessage(rule, rule.getTestXml(), serverUrl, rule.getConsumer().getAgentId());
            ruleEvaluationResponse.setStatus(conversionResult.isConversionSuccessful());

            if (conversionResult.isConversionSuccessful()) {
                ruleEvaluationResponse.setSubject(conversionResult.getSubject());
                ruleEvaluationResponse.setMessage(conversionResult.getMessage());
            } else {
                // A failed conversion is reported as the XPath not matching the test XML, and the
                // XPath is shown in the error message.
                ruleEvaluationResponse.setErrorMessage(String.format("Test XML doesn't match by %s", rule.getXpath()));
            }
        } catch (Exception ex) {
            ruleEvaluationResponse.setStatus(false);
            ruleEvaluationResponse.setErrorMessage(ex.getMessage());
        }

        log.info("POST /api/rule/test-rule-message {} successfully finished", ruleEvaluationResponse);

        return ResponseDto.create().data(ruleEvaluationResponse);
    }

    /**
     * Test Email Integration Settings data.
     *
     * @param testEmailIntegrationRequest the UpdateRuleRequest to test
     * @return ResponseDto with the Test Integrations results
     */
    @PostMapping(path = "/test-email-integration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleEmailIntegration(@RequestBody UpdateRuleRequest testEmailIntegrationRequest) throws Exception {
        log.info("POST /api/rule/test-email-integration {}", testEmailIntegrationRequest);

        // The organization id limits the integration search and scopes the temporary integrations
        // built below.
        String organizationId = userService.retrieveOrganizationId();

        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(testEmailIntegrationRequest);
        // The consumer must be loaded before it is read on the next line and before it is passed
        // to testIntegrations.
        ruleService.enrichRuleWithConsumer(rule);
        Consumer consumer = rule.getConsumer();

        // The search is limited to email integrations of the caller's organization with the ids
        // listed in the request.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(organizationId);
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegrationSearchCriteria.setExternalIntegrationIds(testEmailIntegrationRequest.getExternalIntegrationIds());

        rule.setExternalIntegrations(externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria));

        // New email integrations are built with initExternalIntegration rather than
        // createExternalIntegration. They are only added to the rule's in-memory list so they can
        // be tested with the stored ones.
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : testEmailIntegrationRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationService.initExternalIntegration(
                createExternalIntegrationRequest,
                organizationId,
                userService.retrieveCurrentUserName()
            );
            // Adds to the list returned by searchByCriteria, so that list must accept additions.
            rule.getExternalIntegrations().add(externalIntegration);
        }

        // Sends test messages through every email integration on the rule, found and new, and
        // returns one result per integration as produced by the processor.
        List<Alert.ExternalIntegrationResult> results = externalIntegrationProcessor.testIntegrations(rule, consumer, ExternalIntegrationType.EMAIL);

        log.info("POST /api/rule/test-email-integration finished, results: {}", results);

        return ResponseDto.create().data(results);
    }

    /**
     * Test HTTPS Integration Settings data.
     *
     * @param testHttpsIntegrationRequest the UpdateRuleRequest to test
     * @return ResponseDto with the Test Integrations results
     */
    @PostMapping(path = "/test-https-integration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleHttpsIntegration(@RequestBody UpdateRuleRequest testHttpsIntegrationRequest) throws Exception {
        log.info("POST /api/rule/test-https-integration {}", testHttpsIntegrationRequest);

        // The organization id limits the HTTP integration search to the caller's organization.
        String organizationId = userService.retrieveOrganizationId();

        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(testHttpsIntegrationRequest);
        // The consumer must be loaded before it is read and passed to testIntegrations.
        ruleService.enrichRuleWithConsumer(rule);
        Consumer consumer = rule.getConsumer();

        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(organizationId);
        // Only HTTP integrations with the ids in the request are found. Unlike the email test, new
        // integrations in the request are not added here.
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.HTTP);
        externalIntegrationSearchCriteria.setExternalIntegrationIds(testHttpsIntegrationRequest.getExternalIntegrationIds());

        // Uses the searchByCriteria overload with two extra false arguments, unlike the
        // one-argument call in the email test.
        rule.setExternalIntegrations(externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria, false, false));

        // Test-fires the found HTTP integrations for this rule and consumer and returns their
        // results.
        List<Alert.ExternalIntegrationResult> results = externalIntegrationProcessor.testIntegrations(rule, consumer, ExternalIntegrationType.HTTP);

        log.info("POST /api/rule/test-https-integration finished, results: {}", results);

        return ResponseDto.create().data(results);
    }

    /**
     * Create suggested XPATH expression.
     *
     * @param testXml the Test XML
     * @return ResponseDto with the suggested XPath expression
     */
    @PostMapping(path = "/suggest-xpath-expression", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createSuggestedXPath(@RequestBody String testXml) {
        // The whole request body is bound as one raw String of XML, not parsed as a JSON object.
        log.info("POST /api/rule/suggest-xpath-expression");

        // The body must not be blank before it is passed to XPath suggestion.
        argValidator().requireStringIsNotBlank(testXml, "Test XML must be defined");

        // The suggested expression is returned as-is in the response data.
        String suggestedXPathExpression = RuleEvaluator.suggestXPathExpression(testXml);

        log.info("POST /api/rule/suggest-xpath-expression successfully finished: {}", suggestedXPathExpression);

        return ResponseDto.create().data(suggestedXPathExpression);
    }

    /**
     * Get Rule by id.
     *
     * @param ruleId id
     * @return ResponseDto with Rule
     */
    @GetMapping(path = "/{ruleId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRuleById(@PathVariable("ruleId") String ruleId) {
        log.info("GET /api/rule/{}", ruleId);

        // The lookup is scoped to the caller's organization, so the id alone does not pick the
        // rule.
        Rule rule = ruleService.getRuleById(ruleId, userService.retrieveOrganizationId());

        log.info("GET /api/rule/{} successfully finished: {}", ruleId, rule);

        // Adds a canManageRules flag computed from the caller's authorities, next to the rule
        // data.
        return ResponseDto.create().data(rule).customProperty("canManageRules", canManageRules());
    }

    /**
     * Get Rule Test XML Examples.
     *
     * @param platform Platform
     * @return ResponseDto with test XML examples
     */
    @GetMapping(path = "/test-xml-examples/{platform}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestXmlExamples(@PathVariable("platform") Platform platform) {
        log.info("GET /api/rule/test-xml-examples/{}", platform);

        Map<Rule.TestXmlType, String> testXmlExamples = ruleService.getTestXmlExamples(platform);

        // Only the key set is logged, not the example XML texts.
        log.info("GET /api/rule/test-xml-examples/{} successfully finished: {}", platform, testXmlExamples.keySet());

        return ResponseDto.create().data(testXmlExamples);
    }

    /**
     * Delete Rule by id.
     *
     * @param ruleId id
     * @return ResponseDto
     */
    @DeleteMapping(path = "/{ruleId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteRuleById(@PathVariable("ruleId") String ruleId) {
        log.info("DELETE /api/rule/{}", ruleId);

        // Deletion is scoped to the caller's organization, like the lookup in getRuleById.
        ruleService.deleteById(ruleId, userService.retrieveOrganizationId());

        log.debug("DELETE /api/rule/{} successfully finished", ruleId);

        return ResponseDto.create().message("Rule was successfully deleted");
    }

    /**
     * Get Rules by consumer id.
     *
     * @param consumerId id
     * @return ResponseDto
     */
    @GetMapping(path = "/consumer-id/{consumerId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRulesByConsumerId(@PathVariable("consumerId") String consumerId) {
        log.info("GET /api/rule/consumer-id/{}", consumerId);

        // The rules for the consumer are fetched within the caller's organization. The list is
        // returned with the same canManageRules flag as a single-rule read.
        List<Rule> rules = ruleService.getRulesByConsumerId(consumerId, userService.retrieveOrganizationId());

        log.info("GET /api/rule/consumer-id/{} successfully finished", consumerId);

        return ResponseDto.create().data(rules).customProperty("canManageRules", canManageRules());
    }

    private boolean canManageRules() {
        return AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolOperator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolManager");
    }
}
