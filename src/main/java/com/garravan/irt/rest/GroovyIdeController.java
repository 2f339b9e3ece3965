/*
 * Backs the Groovy IDE. Its endpoints parse a script into functions, run Groovy scripts or XSLT
 * mappings, create and update scripts, deploy the script executor flow to an agent, and find
 * messages tied to a script. They can also build testing data from a message, compare results and
 * manage saved test cases. Each handler is a thin adapter: it logs the input and forwards the body
 * or path variables to GroovyIdeService or RapidRuntimePackageManagerService. Where a call needs
 * them, it adds the organization id and user name from UserService, then wraps the result or a
 * fixed message in ResponseDto. Roles differ per endpoint: running, writing and deleting are
 * secured, while parse, search, build, compare and test-case reads declare no restriction.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.ide.ComparisonRequest;
import com.garravan.irt.common.dto.ide.ComparisonResult;
import com.garravan.irt.common.dto.ide.GroovyFunction;
import com.garravan.irt.common.dto.ide.ScriptCreateRequest;
import com.garravan.irt.common.dto.ide.ScriptTestingData;
import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.dto.ide.ScriptType;
import com.garravan.irt.common.dto.ide.ScriptUpdateRequest;
import com.garravan.irt.common.dto.ide.SearchMessagesRelatedToScriptRequest;
import com.garravan.irt.common.dto.request.SaveScriptTestCaseRequest;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.RapidRuntimePackageManagerService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.ide.GroovyFunctionsParser;
import com.garravan.irt.service.ide.GroovyIdeService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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

import static java.lang.String.format;

@RestController
@RequestMapping("/api/groovy-ide")
@AllArgsConstructor
@Slf4j
public class GroovyIdeController {

    private final GroovyIdeService groovyIdeService;

    private final RapidRuntimePackageManagerService rapidRuntimePackageManagerService;

    private final UserService userService;

    @PostMapping(path = "/parse", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.TEXT_PLAIN_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto parseGroovyScript(@RequestBody String script) {
        // The static parser needs no service, organization or logging. Because the endpoint
        // consumes text/plain, the script arrives as the raw body string.
        List<GroovyFunction> groovyFunctions = GroovyFunctionsParser.parseGroovyFunctions(script);
        return ResponseDto.create().data(groovyFunctions);
    }

    @PostMapping(path = "/run", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator", "ROLE_IRTManager"})
    public ResponseDto runGroovyScript(@RequestBody ScriptTestingRequest scriptTestingRequest) throws Exception {
        log.debug("POST /api/groovy-ide/run. Request body: {}", scriptTestingRequest);
        // Typed as Object because the Groovy and XSLT runners return different result types.
        Object response;
        // Only GROOVY selects the Groovy runner. Every other script type, including a null one,
        // goes to the XSLT path, and comparing from the constant side means a null type never
        // throws here.
        if (ScriptType.GROOVY.equals(scriptTestingRequest.getScriptType())) {
            response = groovyIdeService.runGroovyScript(scriptTestingRequest, userService.retrieveOrganizationId());
        } else {
            // Only the XSLT path also needs the current user name, besides the organization id.
            response = groovyIdeService.runXsltMapping(scriptTestingRequest, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
        }
        return ResponseDto.create().data(response);
    }

    @PostMapping(path = "/create", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createScript(@RequestBody ScriptCreateRequest scriptCreateRequest) {
        log.debug("POST /api/groovy-ide/create. Request body: {}", scriptCreateRequest);
        // The client gets only a fixed message, never data about the created script. The message
        // is reached only if createNewScript does not throw.
        groovyIdeService.createNewScript(scriptCreateRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Script was created successfully");
    }

    @PutMapping(path = "/update", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto updateScript(@RequestBody ScriptUpdateRequest scriptUpdateRequest) {
        log.debug("PUT /api/groovy-ide/update. Request body: {}", scriptUpdateRequest);
        // An update forwards the whole request to uploadIFlow. The success message is returned
        // only if that call completes without throwing.
        groovyIdeService.uploadIFlow(scriptUpdateRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Script was updated successfully");
    }

    @PostMapping(path = "/deploy-script-executor/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto deployScriptExecutorIFlow(@PathVariable("agentId") String agentId) {
        log.debug("POST /api/groovy-ide/deploy-script-executor/{}", agentId);
        // The agent id comes straight from the path, with no check at this layer. The reply only
        // says deployment has started and carries no status data.
        rapidRuntimePackageManagerService.deployScriptExecutorIFlow(agentId, userService.retrieveOrganizationId());
        return ResponseDto.create().message("ScriptExecutor IFlow was created and now it's getting deployed");
    }

    @PostMapping(
        path = "/search-messages-related-to-script",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMessagesRelatedToScript(@RequestBody SearchMessagesRelatedToScriptRequest searchMessagesRelatedToScriptRequest) {
        log.debug("POST /api/groovy-ide/search-messages-related-to-script. Request body: {}", searchMessagesRelatedToScriptRequest);
        // The matching messages come back as a plain list in the data field, with no paging
        // applied here.
        List<Message> messages = groovyIdeService.searchMessagesRelatedToScript(searchMessagesRelatedToScriptRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().data(messages);
    }

    @PostMapping(
        path = "/build-groovy-script-testing-data/{messageId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildScriptTestingData(@PathVariable("messageId") String messageId) {
        // A POST with no body: the message id in the path is all the service needs, together with
        // the organization.
        log.debug("POST /api/groovy-ide/build-groovy-script-testing-data/{}", messageId);
        ScriptTestingData scriptTestingData = groovyIdeService.buildScriptTestingData(messageId, userService.retrieveOrganizationId());
        return ResponseDto.create().data(scriptTestingData);
    }

    @PostMapping(
        path = "/compare-results",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareResults(@RequestBody ComparisonRequest comparisonRequest) {
        log.debug("POST /api/groovy-ide/compare-results. Request body: {}", comparisonRequest);
        // This comparison is scoped by organization. The deprecated test-case comparison below
        // calls an overload without one.
        ComparisonResult comparisonResult = groovyIdeService.compareResults(comparisonRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().data(comparisonResult);
    }

    @GetMapping(path = "/script-test-case/{trackedObjectGroupId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getScriptTestCases(@PathVariable("trackedObjectGroupId") String trackedObjectGroupId) {
        log.debug("GET /api/groovy-ide/script-test-case/{}", trackedObjectGroupId);
        // Unlike most calls, no organization id is passed. The lookup rests on the tracked object
        // group id alone.
        return ResponseDto.create().data(groovyIdeService.getScriptTestCases(trackedObjectGroupId));
    }

    @PostMapping(
        path = "/script-test-case/save",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto saveScriptTestCase(@RequestBody SaveScriptTestCaseRequest request) {
        log.debug("POST /api/groovy-ide/script-test-case/save. Body: {}", request);
        // Saving also passes no organization id. The reply carries the saved ScriptTestCase plus a
        // message that takes its name from the request, not from the saved entity.
        ScriptTestCase scriptTestCase = groovyIdeService.saveScriptTestCase(request);
        return ResponseDto.create()
            .data(scriptTestCase)
            .message(format("Script Test Case '%s' was saved", request.getName()));
    }

    @DeleteMapping(
        path = "/script-test-case/delete/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteScriptTestCase(@PathVariable("id") String id) {
        log.debug("DELETE /api/groovy-ide/script-test-case/delete/{}", id);
        // This is the narrowest role list in the controller: Operator may save test cases but not
        // delete them. Only the path id reaches the service.
        groovyIdeService.deleteScriptTestCase(id);
        return ResponseDto.create().message("Script Test Case was deleted");
    }

    @Deprecated
    @PostMapping(
        path = "/script-test-case/compare/{scriptTestCaseId}",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareScriptTestCaseResults(@PathVariable("scriptTestCaseId") String scriptTestCaseId, @RequestBody ScriptTestCaseRunResult scriptTestCaseRunResult) {
        log.debug("POST /api/groovy-ide/script-test-case/compare/{}. Body: {}", scriptTestCaseId, scriptTestCaseRunResult);
        // Uses the compareResults overload that takes a test case id and run result instead of a
        // ComparisonRequest and organization id.
        ComparisonResult comparisonResult = groovyIdeService.compareResults(scriptTestCaseId, scriptTestCaseRunResult);
        return ResponseDto.create().data(comparisonResult);
    }

}
