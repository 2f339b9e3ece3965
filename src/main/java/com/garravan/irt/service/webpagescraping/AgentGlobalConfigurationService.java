/*
 * Reads an agent's global XI adapter logging and staging configuration by scraping its system
 * properties web pages. fetchAgentGlobalConfiguration opens one HTTP client for the whole
 * exchange. It first sends a GET for the system properties page and parses session parameters from
 * it with SapWdParameters. It then posts three event-queue payloads in a fixed order: select the
 * tab, filter the services table, then filter the property table. Only the last response is
 * scanned, with a regex that pairs each property name with the value tokens that follow it, and
 * failures surface as ApplicationException.
 */
package com.garravan.irt.service.webpagescraping;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.webpagescraping.dto.AgentGlobalConfiguration;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Slf4j
public class AgentGlobalConfigurationService {

    // Web Dynpro SAPEVENTQUEUE payloads that navigate the system properties UI to the XI adapter configuration
    private static final String SWITCH_TO_SERVICES_TAB = "TabStrip_TabSelect" +
            "\ue002Id" +
            "\ue004CEPJICNK.ConfigurationPropertiesCompView.DetailsTabStrip" +
            "\ue005ItemId" +
            "\ue004CEPJICNK.ConfigurationPropertiesCompView.Tab_2" +
            "\ue005ItemIndex" +
            "\ue0041" +
            "\ue003" +
            "\ue002ClientAction" +
            "\ue004submit" +
            "\ue003" +
            "\ue002urEventName" +
            "\ue004TabSelect" +
            "\ue003" +
            "\ue001Form_Request" +
            "\ue002Id" +
            "\ue004...form" +
            "\ue005Async" +
            "\ue004false" +
            "\ue005FocusInfo" +
            "\ue004@{\"sFocussedId\": \"CEPJICNK.ConfigurationPropertiesCompView.Tab_2-focus\"}" +
            "\ue005Hash" +
            "\ue004" +
            "\ue005DomChanged" +
            "\ue004false" +
            "\ue005IsDirty" +
            "\ue004false" +
            "\ue003" +
            "\ue002EnqueueCardinality" +
            "\ue004single" +
            "\ue003" +
            "\ue002" +
            "\ue003";
    /**
     * Types "XPI Adapter: XI" into the services table filter field and submits it with Enter; sent
     * second, after the tab switch that the services table belongs to.
     */
    private static final String SEARCH_XPI_ADAPTER_XI_SERVICE = "InputField_Change" +
            "\ue002Id" +
            "\ue004CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641" +
            "\ue005Value" +
            "\ue004XPI Adapter: XI" +
            "\ue003" +
            "\ue002Delay" +
            "\ue004full" +
            "\ue003" +
            "\ue002urEventName" +
            "\ue004INPUTFIELDCHANGE" +
            "\ue003" +
            "\ue001InputField_Enter" +
            "\ue002Id" +
            "\ue004CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641" +
            "\ue003" +
            "\ue002ClientAction" +
            "\ue004submit" +
            "\ue003" +
            "\ue002urEventName" +
            "\ue004Enter" +
            "\ue003" +
            "\ue001Form_Request" +
            "\ue002Id" +
            "\ue004...form" +
            "\ue005Async" +
            "\ue004false" +
            "\ue005FocusInfo" +
            "\ue004@{\"iCursorPosX\": 2, \"iSelectionStart\": 2, \"iSelectionEnd\": 2, \"bNavigation\": true, \"sFocussedId\": \"CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\", \"sApplyControlId\": \"CEPJICNK.ConfigurationPropertiesCompView.ServicesTable:2147483641\"}" +
            "\ue005Hash" +
            "\ue004" +
            "\ue005DomChanged" +
            "\ue004false" +
            "\ue005IsDirty" +
            "\ue004false" +
            "\ue003" +
            "\ue002EnqueueCardinality" +
            "\ue004single" +
            "\ue003" +
            "\ue002" +
            "\ue003";
    /**
     * Types the filter "xiadapter.*.conf" into the property table and submits it; the response to
     * this third post is the only page the regex parses, and the regex recognises just the stage
     * and logger names among the rows it may list.
     */
    private static final String SEARCH_XI_ADAPTER_CONF = "InputField_Change" +
            "\ue002Id" +
            "\ue004CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641" +
            "\ue005Value" +
            "\ue004xiadapter.*.conf" +
            "\ue003" +
            "\ue002Delay" +
            "\ue004full" +
            "\ue003" +
            "\ue002urEventName" +
            "\ue004INPUTFIELDCHANGE" +
            "\ue003" +
            "\ue001InputField_Enter" +
            "\ue002Id" +
            "\ue004CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641" +
            "\ue003" +
            "\ue002ClientAction" +
            "\ue004submit" +
            "\ue003" +
            "\ue002urEventName" +
            "\ue004Enter" +
            "\ue003" +
            "\ue001Form_Request" +
            "\ue002Id" +
            "\ue004...form" +
            "\ue005Async" +
            "\ue004false" +
            "\ue005FocusInfo" +
            "\ue004@{\"iCursorPosX\": 16, \"iSelectionStart\": 16, \"iSelectionEnd\": 16, \"bNavigation\": true, \"sFocussedId\": \"CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\", \"sApplyControlId\": \"CEPJICNKMHFL.ConfigurationPropertyTableView.Table:2147483641\"}" +
            "\ue005Hash" +
            "\ue004" +
            "\ue005DomChanged" +
            "\ue004false" +
            "\ue005IsDirty" +
            "\ue004false" +
            "\ue003" +
            "\ue002EnqueueCardinality" +
            "\ue004single" +
            "\ue003" +
            "\ue002" +
            "\ue003";

    /**
     * The first alternative captures a property name between tags, e.g. ">xiadapter.stage.conf<".
     * The second captures an HTML-escaped, comma-separated list of name/value tokens, either as
     * text or as a value attribute. For example ">BI&#x3d;1,VI&#x3d;2<" yields
     * "BI&#x3d;1,VI&#x3d;2". Atomic groups stop backtracking across tokens.
     */
    private static final Pattern XI_ADAPTER_CONF_PROPERTIES_PATTERN = Pattern.compile("(?<=>)(xiadapter\\.(?>stage|logger)\\.conf)(?=<)|" +
            "(?<=>|value=\")(" +
            "(?>,?(?>BI|VI|MS|AM|VO|&quot;)(?>&#x3d;|&#x20;)(?>\\d{1,2}|&quot;))+" +
            ")(?=[<\"])");

    /**
     * Supplies a client builder configured with tlsSocketStrategy; a fresh client is built for
     * every fetch.
     */
    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    /**
     * The qualifier selects the factory bean meant for on-premise integration.
     */
    public AgentGlobalConfigurationService(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
                                           TlsSocketStrategy tlsSocketStrategy) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    /**
     * Runs the GET, the parameter parse, the three posts and the parse of the last page in that
     * order, since each step consumes the previous one's output.
     */
    public AgentGlobalConfiguration fetchAgentGlobalConfiguration(Agent agent) {
        log.debug("#fetchAgentGlobalConfiguration(Agent agent): {}", agent);
        // Try-with-resources closes the client after each fetch, so nothing carries over between
        // agents; the fixed browser user agent is sent on every request this client makes.
        try (CloseableHttpClient httpClient =
                     httpClientsFactory.getHttpClientBuilder(tlsSocketStrategy).
                             setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36").
                             build()) {
            String systemPropertiesPage = executeGetRequestToOpenSystemPropertiesPage(agent, httpClient);
            // The posts cannot be built before this, because their form fields come from the
            // parameters parsed from the first page.
            SapWdParameters sapWdParameters = SapWdParameters.parse(systemPropertiesPage);
            String globalConfigurationPage = executePostRequestsToFetchGlobalConfigurationPage(httpClient, agent, sapWdParameters);
            return buildAgentGlobalConfiguration(globalConfigurationPage);
        } catch (IOException ex) {
            // executeRequest wraps its own failures in ApplicationException, so IOException from
            // the requests themselves does not arrive here.
            throw new ApplicationException("IOException occurred while executing request: ", ex);
        }
    }

    private String executeGetRequestToOpenSystemPropertiesPage(Agent agent, CloseableHttpClient httpClient) {
        // Builds the address from the agent's protocol enum name, host and port; encode()
        // percent-encodes the query values, so the "#" in applicationViewID is sent as "%23"
        // instead of starting a fragment.
        URI systemPropertiesUrl = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp")
                .queryParam("applicationID", "com.sap.itsam.cfg.java.systemproperties")
                .queryParam("applicationViewID", "systemproperties#")
                .build()
                .encode()
                .toUri();
        HttpGet httpGet = new HttpGet(systemPropertiesUrl);
        // Only this GET carries the basic auth header; the posts that follow set none.
        httpGet.setHeader(WebPageScrapingOperations.getBasicAuthHeader(agent));

        return executeRequest(httpClient, httpGet);

    }

    /**
     * Posts go to the same path as the GET but without its query parameters.
     */
    private String executePostRequestsToFetchGlobalConfigurationPage(CloseableHttpClient httpClient, Agent agent, SapWdParameters sapWdParameters) {
        URI uri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path("/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp")
                .build()
                .encode()
                .toUri();

        // The responses to the first two posts are discarded; they only pass through the error
        // checks in executeRequest.
        executePostRequestWithSapWdParametersAndSapEventQueueValue(
                httpClient,
                uri,
                sapWdParameters,
                SWITCH_TO_SERVICES_TAB
        );

        executePostRequestWithSapWdParametersAndSapEventQueueValue(
                httpClient,
                uri,
                sapWdParameters,
                SEARCH_XPI_ADAPTER_XI_SERVICE
        );

        // The third response holds the filtered property rows and is returned for parsing.
        return executePostRequestWithSapWdParametersAndSapEventQueueValue(
                httpClient,
                uri,
                sapWdParameters,
                SEARCH_XI_ADAPTER_CONF
        );
    }


    /**
     * Sends one event payload as a form post together with the four session values taken from the
     * first page; the same parameters are reused for all three posts.
     */
    private String executePostRequestWithSapWdParametersAndSapEventQueueValue(CloseableHttpClient httpClient,
                                                                              URI uri,
                                                                              SapWdParameters sapWdParameters,
                                                                              String sapEventQueueValue) {
        HttpPost httpPost = new HttpPost(uri);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdParameters.getSapWdAppwndid()));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdParameters.getSapWdCltwndid()));
        params.add(new BasicNameValuePair("sap-wd-norefresh", sapWdParameters.getSapWdNoRefresh()));
        params.add(new BasicNameValuePair("sap-wd-secure-id", sapWdParameters.getSapWdSecureId()));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", sapEventQueueValue));
        // UTF-8 encoding percent-encodes the non-ASCII delimiter characters in the payload as
        // their UTF-8 bytes.
        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        return executeRequest(httpClient, httpPost);

    }

    /**
     * Returns the body only when none of three checks fire: permission text, login form, then
     * status code.
     */
    private String executeRequest(CloseableHttpClient httpClient, HttpUriRequest httpRequest) {
        try {
            // The response handler reads the body while the response is open; the client releases
            // the response once the handler returns or throws.
            return httpClient.execute(httpRequest, response -> {

                HttpEntity entity = response.getEntity();
                String responseBody = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);

                // The page HTML-escapes spaces as "&#x20;", so the check looks for the escaped
                // text, not plain words.
                if (responseBody.contains("You&#x20;do&#x20;not&#x20;have&#x20;permission&#x20;to&#x20;view&#x20;this&#x20;application")) {
                    throw new ApplicationException(
                            "The user doesn't have permissions to fetch global configuration automatically. " +
                                    "Please assign a role 'NWA_READONLY' to the user or define these settings manually."
                    );
                }

                // Both the user and the password labels must be present before the page counts as
                // a login form, so a page with just one of them falls through to the status check.
                if (responseBody.contains("<label class=\"urLblStdNew\"><nobr>User<span class=urLblReq>&nbsp;*</span></nobr></label>")
                        && responseBody.contains("<label class=\"urLblStdNew\" for=\"logonpassfield\"><nobr>Password<span class=urLblReq>&nbsp;*</span></nobr></label>")) {
                    throw new ApplicationException(
                            "User credentials seems to be wrong. Please check it."
                    );
                }

                // Runs after the content checks, so a login or permission page returned with 200
                // is still reported as such; any other status, including redirects, fails with the
                // body in the message.
                if (response.getCode() != 200) {
                    throw new ApplicationException(
                            String.format(
                                    "Can't execute request to %s. Status code: %d. Response body: %s",
                                    httpRequest.getRequestUri(),
                                    response.getCode(),
                                    responseBody
                            )
                    );
                }

                return responseBody;
            });
        } catch (Exception ex) {
            // The ApplicationException thrown inside the handler is caught here too and becomes
            // the cause of this wrapper.
            throw new ApplicationException("Exception occurred while executing request: ", ex);
        }
    }

    /**
     * Walks the regex matches in page order; a property name match selects which field the
     * following value matches go to. For example ">xiadapter.logger.conf<" then ">BI&#x3d;1<" sets
     * logging to "BI=1", and a later ">xiadapter.stage.conf<" then "value=\"VI&#x3d;2\"" sets
     * staging to "VI=2".
     */
    private AgentGlobalConfiguration buildAgentGlobalConfiguration(String globalConfigurationPage) {
        AgentGlobalConfiguration agentGlobalConfiguration = new AgentGlobalConfiguration();
        // Both flags start false, so value matches seen before either property name are ignored.
        boolean needToHandleLoggerConf = false;
        boolean handleToHandleStageConf = false;
        Matcher matcherRes = XI_ADAPTER_CONF_PROPERTIES_PATTERN.matcher(globalConfigurationPage);
        while (matcherRes.find()) {
            String value = matcherRes.group();
            // Switching to one property clears the other flag, so values always go to the most
            // recently named property only.
            if (value.equals("xiadapter.logger.conf")) {
                needToHandleLoggerConf = true;
                handleToHandleStageConf = false;
                continue;
            }

            if (value.equals("xiadapter.stage.conf")) {
                needToHandleLoggerConf = false;
                handleToHandleStageConf = true;
                continue;
            }

            // Decodes the entities, e.g. "BI&#x3d;1,VI&#x3d;2" becomes "BI=1,VI=2".
            String confValue = StringEscapeUtils.unescapeHtml4(value);
            // A later value for the same property overwrites an earlier one, so the last match
            // under each name wins.
            if (StringUtils.isNotEmpty(confValue)) {
                if (needToHandleLoggerConf) {
                    agentGlobalConfiguration.setGlobalIcoLoggingConfiguration(confValue);
                } else if (handleToHandleStageConf) {
                    agentGlobalConfiguration.setGlobalIcoStagingConfiguration(confValue);
                }
            }
        }

        // Called even when no match was found and both fields stay unset.
        agentGlobalConfiguration.normalize();
        return agentGlobalConfiguration;
    }
}
