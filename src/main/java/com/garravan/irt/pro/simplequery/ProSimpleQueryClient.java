/*
 * Posts a SimpleQuery to the repository or directory and turns the HTML table it answers with into
 * rows keyed by column title. query builds the form and the basic auth header, opens a fresh HTTP
 * client for each call, and picks a parser by the declared response size. Both parsers feed
 * readRow, which carries the title row from one call to the next.
 */
package com.garravan.irt.pro.simplequery;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.StreamParser;

/**
 * HTTP client of the simple query of a PI system's repository and directory: the objects of a type changed since a
 * date, one row (column title to value) each. Answers larger than maxResponseSizeForDomParsing (KB) are parsed as a
 * stream instead of a DOM.
 */
@RequiredArgsConstructor
public class ProSimpleQueryClient {

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;
    /**
     * This is a threshold in KB; it is unboxed when compared, so it must not be null.
     */
    private final Integer maxResponseSizeForDomParsing;

    /**
     * changedSince is "yyyy-MM-dd'T'HH:mm:ss.SSS" in the timezone; a null name or namespace matches any.
     */
    public List<Map<String, String>> query(ConnectionProperties connectionProperties, TrackedObjectType type, String changedSince,
                                           String timezone, boolean includeDeleted, String name, String namespace) {
        // Repository types go to the rep path and all others to dir, so a REPOSITORY type queries
        // the base URL plus /rep/support/SimpleQuery.
        String registry = type.registryType() == RegistryType.REPOSITORY ? "rep" : "dir";
        HttpPost request = new HttpPost(URI.create(connectionProperties.getURL() + "/" + registry + "/support/SimpleQuery"));
        request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(
            (connectionProperties.getUsername() + ":" + connectionProperties.getPassword()).getBytes(StandardCharsets.UTF_8)));
        List<NameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("type", type.name()),
            new BasicNameValuePair("changedSince", changedSince), new BasicNameValuePair("timezone", timezone),
            new BasicNameValuePair("deleted", String.valueOf(includeDeleted))));
        // Only null skips a filter; an empty string is still sent as a form field.
        if (name != null) {
            form.add(new BasicNameValuePair("name", name));
        }
        if (namespace != null) {
            form.add(new BasicNameValuePair("namespace", namespace));
        }
        request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // A new client is built and closed for every query, so no connection is reused between
        // calls.
        try (CloseableHttpClient client = httpClientsFactory.getHttpClientBuilder(tlsSocketStrategy).build()) {
            return client.execute(request, response -> {
                if (response.getCode() != 200) {
                    throw new ApplicationException(String.format("Simple query answered %d: %s", response.getCode(), EntityUtils.toString(response.getEntity())));
                }
                // getContentLength returns -1 when the size isn't declared, for example on chunked
                // answers, and that sends the answer to the streaming path.
                long size = response.getEntity().getContentLength();
                // Multiplying by 1024L keeps the byte limit in long arithmetic. With a limit of
                // 512, answers up to 524288 bytes are parsed as a DOM, while a 600000-byte answer
                // is streamed.
                if (size >= 0 && size <= maxResponseSizeForDomParsing * 1024L) {
                    return readRows(Jsoup.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)).select("tr"));
                }
                List<Map<String, String>> rows = new ArrayList<>();
                try (Reader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8);
                     StreamParser parser = new StreamParser(Parser.htmlParser()).parse(reader, "")) {
                    List<String> titles = null;
                    for (Element row = parser.selectNext("tr"); row != null; row = parser.selectNext("tr")) {
                        titles = readRow(row, titles, rows);
                        // Removing the handled row drops it from the parser's tree, so the
                        // document held in memory does not grow with the answer.
                        row.remove();
                    }
                }
                return rows;
            });
        } catch (IOException ex) {
            // I/O failures from sending, or from parsing inside the handler, end up here and are
            // reported with the system's URL.
            throw new ApplicationException(String.format("Simple query of %s failed: %s", connectionProperties.getURL(), ex.getMessage()), ex);
        }
    }

    /**
     * Rows are read in document order; no tr at all, or only a title row, gives an empty list.
     */
    private static List<Map<String, String>> readRows(List<Element> tableRows) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> titles = null;
        for (Element row : tableRows) {
            titles = readRow(row, titles, rows);
        }
        return rows;
    }

    /**
     * The first row holds the column titles; the others are added to rows. Returns the titles.
     */
    private static List<String> readRow(Element row, List<String> titles, List<Map<String, String>> rows) {
        List<String> cells = row.children().eachText();
        // titles is null only before the first row, so this row becomes the title list and adds no
        // data.
        if (titles == null) {
            return cells;
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Cells pair with titles up to the shorter list: titles [Name, Namespace] with cells [A,
        // ns1, x] give {Name=A, Namespace=ns1}. A missing cell leaves its title out, and a
        // repeated title keeps the later cell.
        for (int i = 0; i < Math.min(titles.size(), cells.size()); i++) {
            values.put(titles.get(i), cells.get(i));
        }
        rows.add(values);
        return titles;
    }
}
