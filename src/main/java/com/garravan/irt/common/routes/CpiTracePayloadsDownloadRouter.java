/*
 * Fans out trace payload downloads. Each element of the incoming body is passed to
 * cpiWsPollingService.downloadTracePayloadsRoute, with the parts run on the
 * cpiTracePayloadsDownloadingPool executor, and routing resumes on the caller's thread once every
 * part has finished.
 */
package com.garravan.irt.common.routes;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CpiTracePayloadsDownloadRouter extends RouteBuilder {

    public static final String CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL = "direct:cpiTracePayloadsDownloadingPoolRoute";

    @Override
    public void configure() throws Exception {
        
        from(CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL)
            .split(body()).synchronous(true)
                .executorService("cpiTracePayloadsDownloadingPool")
                .bean("cpiWsPollingService", "downloadTracePayloadsRoute")
            .end();
    }
}
