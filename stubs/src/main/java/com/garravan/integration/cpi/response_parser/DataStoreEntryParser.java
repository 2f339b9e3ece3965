// Stands in for the maker's client library (com.garravan.integration): reads a data store entry as downloaded from the tenant (a ZIP with the body and a headers.prop file).
package com.garravan.integration.cpi.response_parser;

import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DataStoreEntryParser {

    private static final String HEADERS_ENTRY = "headers.prop";

    private DataStoreEntryParser() {
    }

    /**
     * The entry "headers.prop" holds the headers (Java properties); the other entry is the body. Content
     * that is not a ZIP is taken as the body itself.
     */
    public static DataStoreEntryPayload parseDataStoreEntryPayload(byte[] content) {
        DataStoreEntryPayload payload = new DataStoreEntryPayload();
        boolean zip = false;
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                zip = true;
                if (entry.isDirectory()) {
                    continue;
                }
                byte[] entryContent = zipInputStream.readAllBytes();
                if (entry.getName().endsWith(HEADERS_ENTRY)) {
                    Properties headers = new Properties();
                    headers.load(new StringReader(new String(entryContent, StandardCharsets.UTF_8)));
                    headers.stringPropertyNames().stream().sorted().forEach(name -> payload.getHeaders().add(
                        new MessageProcessingLogRunStep.RunStepProperty(name, headers.getProperty(name), "TRACE_MESSAGE_HEADER")
                    ));
                } else {
                    payload.setBody(entryContent);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Can't read data store entry", ex);
        }
        if (!zip) {
            payload.setBody(content);
        }
        if (payload.getBody() == null) {
            payload.setBody(new byte[0]);
        }
        return payload;
    }
}
