/*
 * Logs an agent's configured user into a remote admin web application by replaying a browser form
 * logon over HTTP. login builds the base URL from the agent's protocol, host and port, fetches the
 * logon page with a GET, and reads the hidden j_salt value from it. It then posts that salt with
 * the username and decrypted password to the same resource and parses the reply for an error bar.
 * Problems are reported as LoginHttpClientException, with a flag set when the account is locked.
 */
package com.garravan.irt.pro.integration.client;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.LoginHttpClientException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LoginHttpClient {

    private static final String ADMIN_LOGIN_RESOURCE = "/webdynpro/dispatcher/sap.com/com.sap.xi.adminweb/AdminApp";

    private static final String USER_ACCOUNT_LOCKED_LABEL = "User account locked";

    private final HttpClientsFactory httpClientsFactory;

    public LoginHttpClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Returns normally whenever the POST reply contains no div with class urMsgBarErr; nothing
     * from either reply is returned to the caller.
     */
    public void login(Agent agent) {
        // A new client is built for each call and closed by try-with-resources, so nothing carries
        // over between two logins.
        try (CloseableHttpClient httpClient = httpClientsFactory.getHttpClientBuilder(false).setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
            .build()) {

            String agentUrl = agent.getProtocol() + "://" + agent.getHost() + ":" + agent.getPort();

            HttpGet httpGet = new HttpGet(agentUrl + ADMIN_LOGIN_RESOURCE);

            String agentLoginHtml = httpClient.execute(httpGet,
                classicHttpResponse -> EntityUtils.toString(classicHttpResponse.getEntity()));

            Document document = Jsoup.parse(agentLoginHtml);

            // With no j_salt input the page is not the expected logon form, so the method stops
            // before any credentials are sent.
            Element jSaltInput = document.selectFirst("input[name=j_salt]");
            if (jSaltInput == null) {
                throw new LoginHttpClientException("Unable to retrieve j_salt");
            }
            String jSalt = jSaltInput.attr("value");

            HttpPost httpPost = new HttpPost(agentUrl + ADMIN_LOGIN_RESOURCE);
            List<NameValuePair> nvps = new ArrayList<>();
            nvps.add(new BasicNameValuePair("no_cert_storing", "on"));
            nvps.add(new BasicNameValuePair("j_salt", jSalt));
            nvps.add(new BasicNameValuePair("j_username", agent.getUsername()));
            GarravanCipher garravanCipher = GarravanCipher.create();
            // The agent holds the password encrypted, and it is decrypted only to fill this form
            // field.
            nvps.add(new BasicNameValuePair("j_password", garravanCipher.decrypt(agent.getPassword())));
            nvps.add(new BasicNameValuePair("uidPasswordLogon", "Log On"));

            // The pairs are sent as an application/x-www-form-urlencoded body, as a browser would
            // submit the form.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            String loginHtml = httpClient.execute(httpPost,
                classicHttpResponse -> EntityUtils.toString(classicHttpResponse.getEntity()));

            Document failedDocument = Jsoup.parse(loginHtml);

            Element errorElement = failedDocument.selectFirst("div.urMsgBarErr");
            if (errorElement != null) {
                String text = errorElement.text().trim();
                // A contains check still matches when the label sits inside a longer message; true
                // marks the lock case for callers.
                if (text.contains(USER_ACCOUNT_LOCKED_LABEL)) {
                    throw new LoginHttpClientException(USER_ACCOUNT_LOCKED_LABEL, true);
                } else {
                    throw new LoginHttpClientException(text, false);
                }
            }
        } catch (LoginHttpClientException ex) {
            throw ex;
        } catch (Exception e) {
            throw new LoginHttpClientException("Error occurred during login;", e);
        }
    }
}
