/*
 * Scrapes a server-rendered web UI over HTTP to read the logged versions of one message and a
 * statistic download. It loads the adapter framework data page for a message key, captures the
 * window ids and secure id from its hidden form fields, and walks the logged-message table,
 * scrolling when a row is not in the page, to map captions to row numbers. The caption-based
 * getters then post tab-switch, row-select and scroll events that reuse those ids to read headers,
 * dynamic configuration and payload. Because messageKey, the ids, selectedTab and
 * captionToRowNumberMap are shared fields, getLoggedMessageCaptionsForAdapterFrameworkData or the
 * two-argument getMessageHeaders must run before the one-argument getters. closeSession ends the
 * server window, close releases the HTTP client, and getPIMessageStatistic runs its own page,
 * period, popup and download sequence with local ids.
 */
package com.garravan.irt.pro.integration.client;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.PollingHttpClientException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.DynamicConfigurationItem;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;
import static java.lang.String.format;

/**
 * Holds at most one server window session at a time. Every form post reuses the window ids and
 * secure id taken from the last loaded page, so calls on one instance depend on each other's state
 * and are not synchronized.
 */
@Slf4j
public class PollingHttpClient {

    /**
     * Path for every adapter framework data request. getAfdPageInfo passes it to buildAndExpand
     * with the message key, and getPayloadAndContentType appends it after the agent URL when it
     * rewrites relative download links.
     */
    private static final String ADAPTER_FRAMEWORK_DATA_PATH =
            "";

    /**
     * Posted as the event queue when switching to the header tab. scrollTable also uses it as a
     * format template with the one-based row number, which is how header rows are reached.
     */
    private static final String SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB =
            "";

    private static final String SAPEVENTQUEUE_FOR_MESSAGE_ATTRIBUTE_TAB =
            "";

    private static final String SAPEVENTQUEUE_FOR_PAYLOAD_TAB =
            "";

    /**
     * Format template for selectRow, filled with five arguments built from the zero-based row
     * number.
     */
    private static final String SAPEVENTQUEUE_FOR_SELECT_ROW =
            "";

    /**
     * Format template for scrollTable while walking the logged-message table; it receives the
     * one-based row index.
     */
    private static final String SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE =
            "";

    /**
     * Format template for scrollTable while walking the dynamic configuration table; it receives
     * the one-based row index.
     */
    private static final String SAPEVENTQUEUE_SCROLL_DYNAMIC_CONFIGURATION_TABLE =
            "";

    /**
     * Posted unformatted to open the download popup on the statistic page.
     */
    private static final String SAPEVENTQUEUE_DOWNLOAD_POPUP =
            "";

    /**
     * Format template that receives the time period item key plus one.
     */
    private static final String SAPEVENTQUEUE_SELECT_TIME_PERIOD =
            "";

    /**
     * Supplies the protocol, host, port, connection URL and credentials for every request.
     */
    private Agent agent;

    /**
     * One client is reused for every request of this instance until close() shuts it.
     */
    private CloseableHttpClient httpClient;

    /**
     * Built lazily and cached by getBasicAuthHeader. Only the initial page GETs send it.
     */
    private BasicHeader basicAuthHeader;

    /**
     * Built once in the constructor and attached to every request.
     */
    private BasicHeader languageAccept;

    /**
     * Tab the server window is assumed to show. parseLoggedMessageCaptions resets it to
     * messageHeader on each page load, and selectTabAndThenSelectRow compares against it to skip
     * redundant tab loads.
     */
    private Tab selectedTab;

    /**
     * Key of the currently loaded page. It is null before any load, after closeSession reaches the
     * server, or after a failed page load.
     */
    private String messageKey;

    /**
     * Window id read from the loaded page's hidden field. It is posted with every form event and
     * is null when absent or cleared.
     */
    private String sapWdAppwndid;

    private String sapWdCltwndid;

    /**
     * Secure id with HTML entities already unescaped. It is posted with form events and
     * URL-encoded when placed into the close URL.
     */
    private String sapWdSecureId;

    /**
     * URI of the last page load, sent as the Referer on every follow-up form post.
     */
    private String getAfdPageUriStr;

    /**
     * Maps a caption to the zero-based table row of a row whose status is "Log version". If two
     * such rows share a caption, the later row wins.
     */
    private Map<String, Integer> captionToRowNumberMap;

    /**
     * Creates the HTTP client from the factory with the given TLS strategy and a fixed
     * browser-like User-Agent. No request is sent until a public method is called.
     */
    public PollingHttpClient(Agent agent,
                             HttpClientsFactory httpClientsFactory,
                             TlsSocketStrategy tlsSocketStrategy) {

        this.agent = agent;
        this.httpClient = httpClientsFactory.getHttpClientBuilder(tlsSocketStrategy, null, 2, 2, false, false)
                .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
                .build();
        this.languageAccept = new BasicHeader("Accept-Language", "");
    }

    /**
     * Reports true when no page is loaded or a different key is loaded. Example: after loading key
     * A, A gives false and B gives true. Once closeSession reaches the server, A gives true again
     * because messageKey was cleared.
     */
    public boolean needLoadAdapterFrameworkDataPage(String messageKey) {
        log.debug("#needLoadAdapterFrameworkDataPage(String messageKey): messageKey = {}", messageKey);
        return this.messageKey == null || !this.messageKey.equals(messageKey);
    }

    /**
     * Opens a fresh page for the key and returns the caption map. The returned map is the live
     * field instance, and the next page load replaces it.
     */
    public Map<String, Integer> getLoggedMessageCaptionsForAdapterFrameworkData(String messageKey) throws IOException {
        log.debug("#getLoggedMessageCaptionsForAdapterFrameworkData(String messageKey): messageKey = {}", messageKey);

        // The previous server window is closed before a new page opens a new one; closeSession
        // does nothing if no ids were captured.
        if (this.messageKey != null) {
            closeSession();
        }

        String getAfdPageResponseBody = getAfdPageInfo(messageKey);

        // Resets all session fields and then fills them from this page; it may issue scroll
        // requests while walking the table.
        parseLoggedMessageCaptions(getAfdPageResponseBody, messageKey);

        return captionToRowNumberMap;
    }

    /**
     * Returns null for an unknown caption. An empty list means the row exists but no non-blank
     * configuration rows were found.
     */
    public List<DynamicConfigurationItem> getDynamicConfigurations(String caption) throws IOException {
        log.debug("#getDynamicConfigurations(String caption): caption = {}", caption);

        if (!captionToRowNumberMap.containsKey(caption)) {
            return null;
        }

        // Switches to the attribute tab when needed, selects the row, and parses the configuration
        // table from that response.
        String selectTabAndSelectRowResponse = selectTabAndThenSelectRow(Tab.messageAttribute, captionToRowNumberMap.get(caption));
        log.debug("parse dynamic configuration for message with caption: {}", caption);
        return parseDynamicConfigurations(selectTabAndSelectRowResponse);

    }

    /**
     * Returns null for an unknown caption; otherwise it parses header cells indexed by the same
     * row number that was scrolled to.
     */
    public Map<String, String> getMessageHeaders(String caption) throws IOException {
        log.debug("#getMessageHeaders(String caption): caption = {}", caption);

        if (!captionToRowNumberMap.containsKey(caption)) {
            return null;
        }

        int rowNumber = captionToRowNumberMap.get(caption);
        String selectTabAndSelectRowResponse = selectTabAndThenSelectRow(Tab.messageHeader, rowNumber);
        log.debug("parse message headers for message with caption: {}", caption);
        return parseMessageHeaders(selectTabAndSelectRowResponse, rowNumber);
    }

    /**
     * Loads the page for the key and reads one caption's headers in a single call. It returns null
     * if that caption is not a "Log version" row.
     */
    public Map<String, String> getMessageHeaders(String messageKey, String caption) throws IOException {
        log.debug("#getMessageHeaders(String messageKey, String caption): messageKey = {}, caption = {}", messageKey, caption);

        if (this.messageKey != null) {
            closeSession();
        }

        String getAfdPageResponseBody = getAfdPageInfo(messageKey);
        parseLoggedMessageCaptions(getAfdPageResponseBody, messageKey);

        if (captionToRowNumberMap.containsKey(caption)) {
            // parseLoggedMessageCaptions has just reset selectedTab to messageHeader, so scrolling
            // directly gives the same request selectTabAndThenSelectRow would send.
            String getSelectRowResponse = scrollTable(captionToRowNumberMap.get(caption), SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB);
            log.debug("parse message headers for message with caption: {}", caption);
            return parseMessageHeaders(getSelectRowResponse, captionToRowNumberMap.get(caption));
        } else {
            return null;
        }
    }

    /**
     * Returns null for an unknown caption. Otherwise it takes the first href in the payload-tab
     * response as the download link, fetches it as UTF-8 text, and pairs it with the content type
     * shown in that same response. It throws when the link or the content type is missing.
     */
    public Pair<String, String> getPayloadAndContentType(String caption) throws IOException {
        log.debug("#getPayload(String caption): caption = {}", caption);

        if (!captionToRowNumberMap.containsKey(caption)) {
            return null;
        }

        int rowNumber = captionToRowNumberMap.get(caption);
        String selectTabAndSelectRowResponse = selectTabAndThenSelectRow(Tab.payload, rowNumber);
        // The pattern takes the first href anywhere in the response, whatever element holds it.
        Pattern downloadRefPattern = Pattern.compile("href=\"(.*?)\"");
        Matcher matcher = downloadRefPattern.matcher(selectTabAndSelectRowResponse);

        if (matcher.find()) {
            String downloadUrl = matcher.group(1);
            log.debug("reference download url: {} for message this key: {}, cation {}", downloadUrl, messageKey, caption);
            // Every "../../" is replaced. Example: "../../x?id=1" becomes the agent URL, then
            // ADAPTER_FRAMEWORK_DATA_PATH, then "x?id=1".
            downloadUrl = StringUtils.replace(
                    downloadUrl,
                    "../../",
                    extractConnectionPropertiesFromAgent(agent).getURL() + ADAPTER_FRAMEWORK_DATA_PATH);
            HttpGet getDownloadRequest = new HttpGet(downloadUrl);
            getDownloadRequest.setHeader(languageAccept);

            // The payload is downloaded before the content type is looked up, so a response with
            // no content type still costs a download before the exception.
            String payload = httpClient.execute(getDownloadRequest, response -> {
                log.debug("downloading payload response was received with code: {}", response.getCode());
                checkResponseAndThrowExceptionIfNot200(response, false);
                return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            });

            Pattern contentTypePattern = Pattern.compile("id=\"CEPJICNK.MsgDetailView.ContentType\".*?>(.*?)</span>");
            matcher = contentTypePattern.matcher(selectTabAndSelectRowResponse);

            if (matcher.find()) {
                String contentType = matcher.group(1);
                // Entities in the span text are unescaped, so "&amp;" becomes "&".
                contentType = HtmlUtils.htmlUnescape(contentType);
                log.debug("content type: {} for message this key: {}, cation {}", contentType, messageKey, caption);
                return new MutablePair<>(payload, contentType);
            } else {
                throw new PollingHttpClientException(format("Content type wasn't found for message with key: %s, and caption: %s", messageKey, caption));
            }

        } else {
            throw new PollingHttpClientException(format("Reference for download payload wasn't found for message with key: %s, and caption: %s", messageKey, caption));
        }
    }

    /**
     * Does nothing unless all three window ids are set. Otherwise it GETs the close URL built from
     * the agent URL and the ids.
     */
    public void closeSession() throws IOException {
        log.debug("#closeSession()");

        if (sapWdAppwndid == null || sapWdCltwndid == null || sapWdSecureId == null) {
            return;
        }

        // The secure id was stored unescaped and is placed into a URL here, so it is URL-encoded
        // in UTF-8.
        String closeSessionUrl = format("",
                extractConnectionPropertiesFromAgent(agent).getURL(),
                sapWdAppwndid,
                sapWdCltwndid,
                URLEncoder.encode(sapWdSecureId, StandardCharsets.UTF_8));

        HttpGet getCloseSessionRequest = new HttpGet(closeSessionUrl);
        getCloseSessionRequest.setHeader(languageAccept);

        // messageKey is cleared before the status check, so it is null afterwards even when the
        // server answers with an error. A non-200 answer also clears the ids and the map through
        // clearData.
        httpClient.execute(getCloseSessionRequest, response -> {
            log.debug("closing session response was received with code: {}", response.getCode());
            messageKey = null;
            checkResponseAndThrowExceptionIfNot200(response, true);
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        });
    }

    /**
     * Releases the underlying client; the instance cannot send requests afterwards.
     */
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Reads the statistic page with basic auth and captures its ids into locals, so the message
     * session fields stay untouched. If a "Monthly" time period item is present it selects it,
     * then opens the download popup, follows the downloadFile link and returns the file body as a
     * UTF-8 string. A DecoderException from decoding the link is logged and rethrown as an
     * ApplicationException.
     */
    public String getPIMessageStatistic() throws IOException {
        log.debug("#getPIMessageStatistic()");

        try {
            String getPIStatisticUriStr = format("", extractConnectionPropertiesFromAgent(agent).getURL());
            HttpGet getPIStatisticPageRequest = new HttpGet(getPIStatisticUriStr);
            getPIStatisticPageRequest.setHeader(getBasicAuthHeader());
            getPIStatisticPageRequest.addHeader(languageAccept);

            String piStatisticsPage = httpClient.execute(getPIStatisticPageRequest, response -> {

                checkResponseAndThrowExceptionIfNot200(response, false);
                return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            });

            // Ids that are not found on the page stay "" and are posted as empty values.
            String sapWdAppwndid = "";
            String sapWdCltwndid = "";
            String sapWdSecureId = "";
            // -1 marks "no monthly item found", and it skips the period selection step.
            int timePeriodKey = -1;

            Pattern sapWdAppwndidPattern = Pattern.compile("name=\"sap-wd-appwndid\" value=\"(.*?)\"");
            Pattern sapWdCltwndidPattern = Pattern.compile("name=\"sap-wd-cltwndid\" value=\"(.*?)\"");
            Pattern sapWdSecureIdPattern = Pattern.compile("name=\"sap-wd-secure-id\" value=\"(.*?)\"");

            Pattern timePeriodPattern = Pattern.compile("data-itemkey=\"(\\d*)\">-----Monthly------</div>");

            Matcher matcher = sapWdAppwndidPattern.matcher(piStatisticsPage);
            if (matcher.find()) {
                sapWdAppwndid = matcher.group(1);
                log.debug("sapWdAppwndid: {}", sapWdAppwndid);
            }

            matcher = sapWdCltwndidPattern.matcher(piStatisticsPage);
            if (matcher.find()) {
                sapWdCltwndid = matcher.group(1);
                log.debug("sapWdCltwndid: {}", sapWdCltwndid);
            }

            matcher = sapWdSecureIdPattern.matcher(piStatisticsPage);
            if (matcher.find()) {
                // The secure id is HTML-unescaped before being posted, matching the message-page
                // flow.
                sapWdSecureId = StringEscapeUtils.unescapeHtml4(matcher.group(1));
                log.debug("", sapWdSecureId);
            }

            matcher = timePeriodPattern.matcher(piStatisticsPage);
            if (matcher.find()) {
                timePeriodKey = Integer.parseInt(matcher.group(1));
                log.debug("timePeriodKey: {}", timePeriodKey);
            }

            String baseUri = String.format("", extractConnectionPropertiesFromAgent(agent).getURL());

            if (timePeriodKey != -1) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
                params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
                params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
                params.add(new BasicNameValuePair("", sapWdSecureId));

                HttpPost getSelectTimePeriodLinkRequest = new HttpPost(baseUri);
                getSelectTimePeriodLinkRequest.setHeader(languageAccept);
                getSelectTimePeriodLinkRequest.addHeader("Referer", getPIStatisticUriStr);

                // The key is incremented before formatting. Example: item key 5 on the page is
                // sent as 6.
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", format(SAPEVENTQUEUE_SELECT_TIME_PERIOD, ++timePeriodKey)));

                getSelectTimePeriodLinkRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

                // Only the status of this response matters; its body is discarded.
                httpClient.execute(getSelectTimePeriodLinkRequest, response -> {
                    checkResponseAndThrowExceptionIfNot200(response, false);
                    return null;
                });
            }

            // A new parameter list is built because the previous one already carries a
            // SAPEVENTQUEUE entry.
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
            params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
            params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
            params.add(new BasicNameValuePair("", sapWdSecureId));

            HttpPost getDownloadLinkRequest = new HttpPost(baseUri);
            getDownloadLinkRequest.setHeader(languageAccept);
            getDownloadLinkRequest.addHeader("Referer", getPIStatisticUriStr);

            params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_DOWNLOAD_POPUP));
            getDownloadLinkRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

            String downloadLinkPage = httpClient.execute(getDownloadLinkRequest, response -> {
                checkResponseAndThrowExceptionIfNot200(response, false);
                return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            });

            Pattern downloadUrlPattern = Pattern.compile("downloadFile\\('(.*?)'\\)");
            String downloadUrl = "";
            matcher = downloadUrlPattern.matcher(downloadLinkPage);

            if (matcher.find()) {
                downloadUrl = format("", extractConnectionPropertiesFromAgent(agent).getURL(),
                        decode(StringEscapeUtils.unescapeHtml4(matcher.group(1))).substring(6));
                log.debug("downloadUrl: {}", downloadUrl);
            }

            HttpGet getStatisticRequest = new HttpGet(downloadUrl);
            getStatisticRequest.setHeader(languageAccept);

            // The downloaded statistic is returned as the raw response text.
            return httpClient.execute(getStatisticRequest, response -> {
                checkResponseAndThrowExceptionIfNot200(response, false);
                return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            });

        } catch (DecoderException ex) {
            log.error(String.format("Error occurred while getting PI messages statistic: %s\n", ExceptionUtils.getMessage(ex)), ex);
            throw new ApplicationException(String.format("Error occurred while getting PI messages statistic: %s\n", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Builds the page URI from the agent's protocol name, host, port and the path expanded with
     * the key, then encodes it. It sends basic auth and returns the body. clearData is true, so a
     * non-200 answer wipes the session fields before throwing.
     */
    private String getAfdPageInfo(String messageKey) throws IOException {
        URI getAfdPageUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH)
                .buildAndExpand(messageKey)
                .encode()
                .toUri();
        HttpGet getAfdPageRequest = new HttpGet(getAfdPageUri);
        getAfdPageRequest.setHeader(getBasicAuthHeader());
        getAfdPageRequest.addHeader(languageAccept);
        // The referer is recorded before the request runs, so it changes even if the load then
        // fails.
        this.getAfdPageUriStr = getAfdPageUri.toString();
        return httpClient.execute(getAfdPageRequest, response -> {
            log.debug("loading adapter framework data response was received with code: {}", response.getCode());
            checkResponseAndThrowExceptionIfNot200(response, true);
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        });
    }

    /**
     * Posts the event that switches the server window to the given tab. Its response is returned,
     * but selectTabAndThenSelectRow discards it. The default branch runs only for a Tab constant
     * outside the three handled here.
     */
    private String loadTab(Tab tab) throws IOException {
        URI getTabInfoUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH)
                .build()
                .toUri();

        HttpPost getTabInfoRequest = new HttpPost(getTabInfoUri);
        getTabInfoRequest.setHeader(languageAccept);
        getTabInfoRequest.addHeader("Referer", getAfdPageUriStr);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
        params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
        params.add(new BasicNameValuePair("", sapWdSecureId));
        switch (tab) {
            case messageHeader:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB));
                break;
            case messageAttribute:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_MESSAGE_ATTRIBUTE_TAB));
                break;
            case payload:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", SAPEVENTQUEUE_FOR_PAYLOAD_TAB));
                break;
            default:
                params.add(new BasicNameValuePair("SAPEVENTQUEUE", ""));
                break;
        }
        getTabInfoRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        return httpClient.execute(getTabInfoRequest, response -> {
            log.debug("loading tab {} response was received with code: {}", tab, response.getCode());
            checkResponseAndThrowExceptionIfNot200(response, false);
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        });
    }

    /**
     * Posts the row-select event for a zero-based row. Example: row 2 fills the template with 3,
     * 2, 2, 3, 2. A non-200 answer throws without clearing the session.
     */
    private String selectRow(int rowNumber) throws IOException {
        URI getSelectRowUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH)
                .build()
                .toUri();

        HttpPost getSelectRowRequest = new HttpPost(getSelectRowUri);
        getSelectRowRequest.setHeader(languageAccept);
        getSelectRowRequest.addHeader("Referer", getAfdPageUriStr);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
        params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
        params.add(new BasicNameValuePair("", sapWdSecureId));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", format(SAPEVENTQUEUE_FOR_SELECT_ROW, rowNumber + 1, rowNumber, rowNumber, rowNumber + 1, rowNumber)));

        getSelectRowRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        return httpClient.execute(getSelectRowRequest, response -> {
            log.debug("select row response was received with code: {}", response.getCode());
            checkResponseAndThrowExceptionIfNot200(response, false);
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        });
    }

    /**
     * Posts a scroll event whose template receives the one-based row. Example: row 0 is sent as 1.
     * It serves both table walks and header-row access.
     */
    private String scrollTable(int rowNumber, String sapEventQueue) throws IOException {
        URI getScrollTableUri = UriComponentsBuilder.newInstance()
                .scheme(agent.getProtocol().name())
                .host(agent.getHost())
                .port(agent.getPort())
                .path(ADAPTER_FRAMEWORK_DATA_PATH)
                .build()
                .toUri();

        HttpPost getScrollTableRequest = new HttpPost(getScrollTableUri);
        getScrollTableRequest.setHeader(languageAccept);
        getScrollTableRequest.addHeader("Referer", getAfdPageUriStr);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sap-wd-appwndid", sapWdAppwndid));
        params.add(new BasicNameValuePair("sap-wd-cltwndid", sapWdCltwndid));
        params.add(new BasicNameValuePair("sap-wd-norefresh", ""));
        params.add(new BasicNameValuePair("", sapWdSecureId));
        params.add(new BasicNameValuePair("SAPEVENTQUEUE", format(sapEventQueue, rowNumber + 1)));

        getScrollTableRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        return httpClient.execute(getScrollTableRequest, response -> {
            log.debug("scroll response was received with code: {}", response.getCode());
            checkResponseAndThrowExceptionIfNot200(response, false);
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        });
    }

    /**
     * Loads the tab only when it differs from selectedTab. selectedTab is updated only after
     * loadTab succeeds, so a failed load leaves the old value. The returned body comes from the
     * row action, not the tab load.
     */
    private String selectTabAndThenSelectRow(Tab tab, int rowNumber) throws IOException {
        if (!selectedTab.equals(tab)) {
            loadTab(tab);
            selectedTab = tab;
        }
        // on the message header tab the row is reached by scrolling the table instead of selecting it
        if (Tab.messageHeader.equals(tab)) {
            return scrollTable(rowNumber, SAPEVENTQUEUE_FOR_MESSAGE_HEADER_TAB);
        } else {
            return selectRow(rowNumber);
        }
    }

    /**
     * Clears every session field first, then fills the ids from the page's hidden inputs; an id
     * stays null if its input is absent. It then walks rows 0, 1, 2 and so on. For each index it
     * looks for that row's caption cell in the current body, and if the cell is missing it scrolls
     * to that index and searches the new body once. The walk ends at the first index missing from
     * both.
     */
    private void parseLoggedMessageCaptions(String getAfdPageResponseBody, String messageKey) throws IOException {
        this.selectedTab = Tab.messageHeader;
        this.messageKey = messageKey;
        this.sapWdAppwndid = null;
        this.sapWdCltwndid = null;
        this.sapWdSecureId = null;
        this.captionToRowNumberMap = new HashMap<>();

        Pattern sapWdAppwndidPattern = Pattern.compile("name=\"sap-wd-appwndid\" value=\"(.*?)\"");
        Pattern sapWdCltwndidPattern = Pattern.compile("name=\"sap-wd-cltwndid\" value=\"(.*?)\"");
        Pattern sapWdSecureIdPattern = Pattern.compile("name=\"sap-wd-secure-id\" value=\"(.*?)\"");

        Matcher matcher = sapWdAppwndidPattern.matcher(getAfdPageResponseBody);
        if (matcher.find()) {
            this.sapWdAppwndid = matcher.group(1);
            log.debug("sapWdAppwndid: {} for afd with message key: {}", sapWdAppwndid, messageKey);
        }

        matcher = sapWdCltwndidPattern.matcher(getAfdPageResponseBody);
        if (matcher.find()) {
            this.sapWdCltwndid = matcher.group(1);
            log.debug("sapWdCltwndid: {} for afd with message key: {}", sapWdCltwndid, messageKey);
        }

        matcher = sapWdSecureIdPattern.matcher(getAfdPageResponseBody);
        if (matcher.find()) {
            this.sapWdSecureId = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            log.debug("sapWdSecureId: {} for afd with message key: {}", sapWdSecureId, messageKey);
        }

        // %s is the zero-based row index. The status cell for the same index is searched in the
        // same body as the caption.
        String patternCaptionStr = "TableView.InputCaption.%s\".*?>(.*?)</span>";
        String patternStatusStr = "TableView.InputStatus.%s\".*?>(.*?)</span>";

        int rowIndex = 0;
        Pattern captionPattern = Pattern.compile(format(patternCaptionStr, rowIndex));
        Pattern statusPattern = Pattern.compile(format(patternStatusStr, rowIndex));
        matcher = captionPattern.matcher(getAfdPageResponseBody);
        boolean tableContainRow = matcher.find();
        String status = null;
        String caption;

        log.debug("parse message captions for afd with message key: {}", messageKey);

        // Row 0 may not be rendered in the initial page, so one scroll is tried before deciding
        // the table is empty.
        if (!tableContainRow) {
            getAfdPageResponseBody = scrollTable(rowIndex, SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE);
            matcher = captionPattern.matcher(getAfdPageResponseBody);
            tableContainRow = matcher.find();
        }

        while (tableContainRow) {
            caption = matcher.group(1);

            matcher = statusPattern.matcher(getAfdPageResponseBody);
            if (matcher.find()) {
                status = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            }
            log.debug("message caption: {}, message status: {}, row index: {}", caption, status, rowIndex);

            // Only "Log version" rows are kept, but the row index still advances for the others.
            // Example: statuses X, Log version, Log version, Y map captions to rows 1 and 2.
            if ("Log version".equals(status)) {
                captionToRowNumberMap.put(caption, rowIndex);
            }

            rowIndex++;
            captionPattern = Pattern.compile(format(patternCaptionStr, rowIndex));
            statusPattern = Pattern.compile(format(patternStatusStr, rowIndex));
            matcher = captionPattern.matcher(getAfdPageResponseBody);
            tableContainRow = matcher.find();

            if (!tableContainRow) {
                // The scrolled body replaces the current one, so later rows and their status cells
                // are searched in the newest response.
                getAfdPageResponseBody = scrollTable(rowIndex, SAPEVENTQUEUE_SCROLL_LOGGED_MESSAGE_TABLE);
                matcher = captionPattern.matcher(getAfdPageResponseBody);
                tableContainRow = matcher.find();
            }
        }

    }

    /**
     * Walks the configuration rows with the same rule as the caption walk. It looks for row i's
     * name cell, scrolls to i once if it is missing, and stops when it is still absent. Name,
     * namespace and value are HTML-unescaped, and a missing namespace or value becomes "".
     */
    private List<DynamicConfigurationItem> parseDynamicConfigurations(String selectTabAndSelectRowResponse) throws IOException {
        List<DynamicConfigurationItem> dynamicConfigurations = new ArrayList<>();

        String templateNamePattern = "MsgPayloadDetail.Name_InputField.%s\".*?>(.*?)</span>";
        String templateNamespacePattern = "MsgPayloadDetail.Namespace_InputField.%s\".*?>(.*?)</span>";
        String templateValuePattern = "MsgPayloadDetail.Value_InputField.%s\".*?>(.*?)</span>";

        String name;
        String namespace;
        String value;

        int dynamicConfigurationRow = 0;
        Pattern namePattern = Pattern.compile(format(templateNamePattern, dynamicConfigurationRow));
        Pattern namespacePattern = Pattern.compile(format(templateNamespacePattern, dynamicConfigurationRow));
        Pattern valuePattern = Pattern.compile(format(templateValuePattern, dynamicConfigurationRow));
        
        Matcher matcher = namePattern.matcher(selectTabAndSelectRowResponse);
        boolean tableContainRow = matcher.find();

        if (!tableContainRow) {
            selectTabAndSelectRowResponse = scrollTable(dynamicConfigurationRow, SAPEVENTQUEUE_SCROLL_DYNAMIC_CONFIGURATION_TABLE);
            matcher = namePattern.matcher(selectTabAndSelectRowResponse);
            tableContainRow = matcher.find();
        }

        while (tableContainRow) {
            name = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            matcher = namespacePattern.matcher(selectTabAndSelectRowResponse);
            if (matcher.find()) {
                namespace = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            } else {
                namespace = "";
            }
            matcher = valuePattern.matcher(selectTabAndSelectRowResponse);
            if (matcher.find()) {
                value = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            } else {
                value = "";
            }
            log.debug("dynamic configuration with name: {}, namespace: {}, value: {}", name, namespace, value);

            // Rows whose three fields are all blank are skipped, but counting continues, so later
            // rows are still read.
            if (StringUtils.isNotBlank(name) || StringUtils.isNotBlank(namespace) || StringUtils.isNotBlank(value)) {
                dynamicConfigurations.add(
                        new DynamicConfigurationItem(
                                name,
                                namespace,
                                value
                        )
                );
            }

            dynamicConfigurationRow++;
            namePattern = Pattern.compile(format(templateNamePattern, dynamicConfigurationRow));
            namespacePattern = Pattern.compile(format(templateNamespacePattern, dynamicConfigurationRow));
            valuePattern = Pattern.compile(format(templateValuePattern, dynamicConfigurationRow));
            matcher = namePattern.matcher(selectTabAndSelectRowResponse);
            tableContainRow = matcher.find();

            if (!tableContainRow) {
                selectTabAndSelectRowResponse = scrollTable(dynamicConfigurationRow, SAPEVENTQUEUE_SCROLL_DYNAMIC_CONFIGURATION_TABLE);
                matcher = namePattern.matcher(selectTabAndSelectRowResponse);
                tableContainRow = matcher.find();
            }
        }
        return dynamicConfigurations;
    }

    /**
     * Reads six header cells for a single row from one response. A key is added only when its cell
     * is found, so the map can be empty and is never null.
     */
    private Map<String, String> parseMessageHeaders(String selectTabAndSelectRowResponse, int rowNumber) throws IOException {
        Map<String, String> messageHeaders = new HashMap<>();

        String templateSenderPartyPattern = "TableView.InputAdapterSenderPartyName.%s\".*?>(.*?)</span>";
        String templateSenderComponentPattern = "TableView.InputSenderName.%s\".*?>(.*?)</span>";
        String templateReceiverPartyPattern = "TableView.InputAdapterReciPartyName.%s\".*?>(.*?)</span>";
        String templateReceiverComponentPattern = "TableView.InputReceiverName.%s\".*?>(.*?)</span>";
        String templateInterfacePattern = "TableView.InputInterface.%s\".*?>(.*?)</span>";
        String templateInterfaceNamespacePattern = "TableView.InputInterfaceNamespace.%s\".*?>(.*?)</span>";

        String senderParty;
        String senderComponent;
        String receiverParty;
        String receiverComponent;
        String interfaceInfo;
        String interfaceNamespace;

        Pattern pattern = Pattern.compile(format(templateSenderPartyPattern, rowNumber));
        Matcher matcher = pattern.matcher(selectTabAndSelectRowResponse);
        if (matcher.find()) {
            senderParty = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("SenderParty", senderParty);
            log.info("SenderParty: {} for afd with message key: {}", senderParty, messageKey);
        }

        pattern = Pattern.compile(format(templateSenderComponentPattern, rowNumber));
        matcher = pattern.matcher(selectTabAndSelectRowResponse);
        if (matcher.find()) {
            senderComponent = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("SenderComponent", senderComponent);

            log.info("SenderComponent: {} for afd with message key: {}", senderComponent, messageKey);
        }

        pattern = Pattern.compile(format(templateReceiverPartyPattern, rowNumber));
        matcher = pattern.matcher(selectTabAndSelectRowResponse);
        if (matcher.find()) {
            receiverParty = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("ReceiverParty", receiverParty);

            log.info("ReceiverParty: {} for afd with message key: {}", receiverParty, messageKey);
        }

        pattern = Pattern.compile(format(templateReceiverComponentPattern, rowNumber));
        matcher = pattern.matcher(selectTabAndSelectRowResponse);
        if (matcher.find()) {
            receiverComponent = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("ReceiverComponent", receiverComponent);

            log.info("ReceiverComponent: {} for afd with message key: {}", receiverComponent, messageKey);
        }

        pattern = Pattern.compile(format(templateInterfacePattern, rowNumber));
        matcher = pattern.matcher(selectTabAndSelectRowResponse);
        if (matcher.find()) {
            interfaceInfo = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("Interface", interfaceInfo);

            log.info("Interface: {} for afd with message key: {}", interfaceInfo, messageKey);
        }

        pattern = Pattern.compile(format(templateInterfaceNamespacePattern, rowNumber));
        matcher = pattern.matcher(selectTabAndSelectRowResponse);
        if (matcher.find()) {
            interfaceNamespace = StringEscapeUtils.unescapeHtml4(matcher.group(1));
            messageHeaders.put("InterfaceNamespace", interfaceNamespace);

            log.info("InterfaceNamespace: {} for afd with message key: {}", interfaceNamespace, messageKey);
        }

        return messageHeaders;
    }

    /**
     * Throws a PollingHttpClientException with the status code, reason phrase and body when the
     * status is not 200. With clearData it first resets the ids, messageKey and caption map, so
     * later caption getters see no rows and needLoadAdapterFrameworkDataPage returns true. It runs
     * inside the response handlers, while the body can still be read.
     */
    private void checkResponseAndThrowExceptionIfNot200(ClassicHttpResponse response, boolean clearData) throws IOException {
        if (response.getCode() != HttpStatus.SC_OK) {

            if (clearData) {
                this.sapWdAppwndid = null;
                this.sapWdCltwndid = null;
                this.sapWdSecureId = null;
                this.messageKey = null;
                this.captionToRowNumberMap = new HashMap<>();
            }

            String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

            throw new PollingHttpClientException(
                    format(
                            "Response was received with code: %s, reason phrase: %s, content:%n%s",
                            response.getCode(), response.getReasonPhrase(), responseContent
                    )
            );
        }

    }

    /**
     * Builds "Basic " plus the Base64 of username, colon and decrypted password. Example: "u" and
     * "p" give "Basic dTpw". The header is cached on first use, so later credential changes on the
     * agent are not picked up.
     */
    private BasicHeader getBasicAuthHeader() {
        if (basicAuthHeader == null) {
            basicAuthHeader = new BasicHeader(
                    "Authorization",
                    format("Basic %s",
                            Base64.getEncoder().encodeToString(
                                    (agent.getUsername() + ":" + GarravanCipher.create().decrypt(agent.getPassword())).getBytes(StandardCharsets.UTF_8)
                            )
                    )
            );
        }
        return basicAuthHeader;
    }

    /**
     * Replaces each \xHH escape with its decoded byte read as UTF-8 and copies all other
     * characters. Example: "a\x2Fb" becomes "a/b". An escape is decoded only when both hex digits
     * follow, so a trailing "\x2" is copied as is, and non-hex digits throw a DecoderException.
     */
    private String decode(String encoded) throws DecoderException {
        StringBuilder stringBuilder = new StringBuilder();
        for (int ind = 0; ind < encoded.length(); ind++) {
            if (encoded.charAt(ind) == '\\'
                    && ind + 3 < encoded.length()
                    && encoded.charAt(ind + 1) == 'x') {
                stringBuilder.append(
                        new String(
                                Hex.decodeHex(
                                        encoded.substring(ind + 2, ind + 4).toCharArray()
                                ),
                                StandardCharsets.UTF_8
                        )
                );
                // Together with the loop increment, this skips the four characters of the escape.
                ind += 3;
            } else {
                stringBuilder.append(encoded.charAt(ind));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The three tabs the client can switch to; the constant names are only compared and logged.
     */
    private enum Tab {
        messageHeader, messageAttribute, payload
    }

}
