/*
 * Exposes HTTP endpoints under /api/tagging-rule to list, create, edit and delete tagging rules,
 * preview suggested objects, test conditions, and export, import or transform rule exchanges. Each
 * handler logs the request and gets the caller's organization id from UserService, plus the user's
 * technical id for writes. It then hands the work to TaggingRuleManagementService,
 * ConditionTestManager or TaggingRuleDataExchangeService, always with batchMode false. Create,
 * edit, import and transform need the admin, operator or manager role, and delete needs admin or
 * manager. Listing, suggested objects, condition testing and export carry no @Secured annotation.
 */
package com.garravan.irt.changetracking.taggingrule.rest;

import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.domain.ConditionTestManager;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.TaggingRuleDataExchangeService;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.UserService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring MVC controller for rules of changes tagging.
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/tagging-rule")
@RequiredArgsConstructor
public class TaggingRuleController {

    /**
     * Supplies the organization id that scopes every service call, and the current user's
     * technical id passed on create, edit and import.
     */
    private final UserService userService;
    private final TaggingRuleManagementService taggingRuleManagementService;
    private final ConditionTestManager conditionTestManager;
    private final TaggingRuleDataExchangeService taggingRuleDataExchangeService;

    /**
     * Returns the organization's rules with agents initialized, plus permission flags the client
     * can use to decide which actions to offer.
     */
    @GetMapping
    public ResponseDto getAllTaggingRules() {
        log.info("GET /api/tagging-rule");
        // Every handler in this controller passes false here; what the flag changes is decided
        // inside the called service.
        boolean batchMode = false;
        List<TaggingRule> taggingRules = taggingRuleManagementService.getAllTaggingRulesWithInitializedAgents(
            userService.retrieveOrganizationId(),
            batchMode
        );

        // These roles match the @Secured list on create, edit and import. For example, an operator
        // gets true here and false for adminOrManager below.
        boolean adminOrOperatorOrManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");
        // These roles match the @Secured list on delete, so operators are left out.
        boolean adminOrManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");

        UserPermissions userPermissions = UserPermissions.initForTaggingRule(adminOrOperatorOrManager, adminOrManager);
        
        return ResponseDto.create()
                          .userPermissions(userPermissions)
                          .data(taggingRules);
    }

    /**
     * Create new Change Record Tag.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTaggingRule(@RequestBody final TaggingRuleRequest taggingRuleCreationRequest) {
        log.info("POST /api/tagging-rule/tagging-rule  Request body: ={}", taggingRuleCreationRequest);

        boolean batchMode = false;
        // The service's result is not used; the reply message reuses the tag name from the request
        // body.
        taggingRuleManagementService.createTaggingRule(
            taggingRuleCreationRequest,
            userService.retrieveCurrentUserTechnicalId(),
            userService.retrieveOrganizationId(),
            batchMode
        );
        // For a request whose tag name is Urgent the message reads "Tag Urgent was successfully
        // created."
        return ResponseDto.create()
                          .message(String.format("Tag %s was successfully created.", taggingRuleCreationRequest.getTagName()));
    }

    /**
     * Retrieve suggested objects from configuration provided in {@code taggingRuleRequest}
     */
    @PostMapping(value = "/get-suggested-objects")
    public ResponseDto retrieveSuggestedObjects(@RequestBody final TaggingRuleRequest taggingRuleRequest) {
        log.info("POST /api/tagging-rule/get-suggested-objects  Request body: {}", taggingRuleRequest);

        boolean batchMode = false;

        // Works on the request body rather than a stored rule id, so candidates can be viewed
        // before anything is saved.
        Set<SuggestedObject> suggestedObjects = conditionTestManager.retrieveSuggestedObjects(
            taggingRuleRequest,
            userService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto.create().data(suggestedObjects);
    }

    /**
     * Test condition expression for suggested object.
     */
    @PostMapping(value = "/test-expression")
    public ResponseDto testExpressions(@RequestBody ConditionTestRequest conditionTestRequest) {
        log.info("POST /api/tagging-rule/test-expression Request body: {}", conditionTestRequest);
        // Whatever testCondition returns is sent back unchanged as the response data.
        return ResponseDto.create().data(conditionTestManager.testCondition(conditionTestRequest));
    }

    /**
     * Returns the export as raw octet-stream bytes rather than a ResponseDto, so the browser
     * receives a downloadable file.
     */
    @PostMapping(value = "/export", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public byte[] exportTaggingRules(
            @RequestBody List<String> selectedTaggingRulesIds, HttpServletResponse httpServletResponse
    ) throws IOException {
        log.info("POST /api/tagging-rule/export Request body: {}", selectedTaggingRulesIds);

        boolean batchMode = false;
        byte[] taggingRulesExport = taggingRuleDataExchangeService.prepareExport(
            selectedTaggingRulesIds,
            userService.retrieveOrganizationId(),
            batchMode
        );

        // FastDateFormat instances are thread-safe and cached by pattern. The timestamp uses the
        // server's default time zone and gives names like
        // tagging-rules-export-<yyyyMMdd-HHmmss>.json.
        String dateTimeString = FastDateFormat.getInstance("yyyyMMdd-HHmmss").format(new Date());
        String fileNameBuilder = "tagging-rules-export-" + dateTimeString + ".json";
        // The header must be added before the method returns, because the response is committed
        // once the body bytes are written.
        httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + fileNameBuilder + "\"");
        return taggingRulesExport;
    }

    @PostMapping(value = "/import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto importTaggingRules(@RequestBody List<TaggingRuleDataExchange> taggingRuleDataExchanges) {
        log.info("POST /api/tagging-rule/import");

        boolean batchMode = false;
        // The service builds the summary text, which is passed through as the response message.
        String resultMessage = taggingRuleDataExchangeService.importTaggingRules(
            taggingRuleDataExchanges,
            userService.retrieveCurrentUserTechnicalId(),
            userService.retrieveOrganizationId(),
            batchMode
        );

        return ResponseDto.create()
                          .message(resultMessage);
    }

    @PostMapping(value = "/transform/exchanges-with-suggested-agents")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto transformToTaggingRuleDataExchangesWithSuggestedAgents(@RequestPart("file") final MultipartFile payload) throws IOException {
        log.info("POST /api/tagging-rule/transform/data-exchanges-with-suggested-agents");

        boolean batchMode = false;
        // The whole uploaded "file" part is read into memory by getBytes before it is handed to
        // the service. A read failure propagates as IOException.
        TaggingRuleDataExchangesWithSuggestedAgentsResponse taggingRuleDataExchangesWithSuggestedAgentsResponse = taggingRuleDataExchangeService.transformToTaggingRuleDataExchangesWithSuggestedAgents(
            payload.getBytes(),
            userService.retrieveOrganizationId(),
            batchMode
        );

        return ResponseDto.create()
                          .data(taggingRuleDataExchangesWithSuggestedAgentsResponse);
    }

    /**
     * Edit existing Change Record Tag.
     */
    @PutMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto editTaggingRule(@RequestBody final TaggingRuleRequest taggingRuleUpdateRequest) {
        log.info("PUT /api/tagging-rule  Request body: ={}", taggingRuleUpdateRequest);

        boolean batchMode = false;
        // Unlike create, the updated rule is returned as data together with the success message.
        TaggingRule updatedTaggingRule = taggingRuleManagementService.editTaggingRule(
            taggingRuleUpdateRequest,
            userService.retrieveCurrentUserTechnicalId(),
            userService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto.create()
                          .message(String.format("Tag %s was successfully updated.", taggingRuleUpdateRequest.getTagName()))
                          .data(updatedTaggingRule);
    }

    /**
     * Delete existing Change Record Tag.
     */
    @DeleteMapping(value = "/{taggingRuleId}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public void deleteTaggingRule(@PathVariable final String taggingRuleId) {
        log.info("DELETE /api/tagging-rule/{}", taggingRuleId);
        boolean batchMode = false;
        // The method returns void, so a successful call answers with an empty body.
        taggingRuleManagementService.deleteTaggingRule(taggingRuleId, userService.retrieveOrganizationId(), batchMode);
    }
}
