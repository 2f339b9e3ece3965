/*
 * Keeps process contexts in memory, keyed by request id. This lets the starter, the
 * synchronization service and the finalizer share one mutable context per process across
 * asynchronous Camel routes. Registration writes a start trace and stores the context, and lookup
 * returns it or throws. An entry expires 12 hours after it was put. Later in-place changes to the
 * context do not count as writes, so a process running longer than that can no longer be found.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class BusinessEntityProcessManager {

    /**
     * FastDateFormat is thread-safe, so one static instance serves concurrent registrations.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final Cache<String, BusinessEntityProcessAbstractContext> businessEntityProcessContextCache;

    public BusinessEntityProcessManager() {
        // No size limit is set, so entries leave the cache only through this expiry.
        businessEntityProcessContextCache = Caffeine.newBuilder()
                .expireAfterWrite(12, TimeUnit.HOURS)
                .build();
    }

    /**
     * Package-private, so only classes in this package register contexts. The cache key is
     * getRequestId, which the starter fills with the process id it returns.
     */
    synchronized void registerBusinessEntityProcessAbstractContext(BusinessEntityProcessAbstractContext businessEntityProcessContext) {
        businessEntityProcessContext.logProgress(
                String.format(
                        "Started process at %s by %s (%s)",
                        DATE_FORMAT_FOR_TRACES.format(new Date()),
                        businessEntityProcessContext.getRequest().getCurrentUserName(),
                        businessEntityProcessContext.getRequest().getCurrentUserTechnicalId()
                )
        );
        // A put under an id already present replaces the earlier context.
        businessEntityProcessContextCache.put(businessEntityProcessContext.getRequestId(), businessEntityProcessContext);
    }

    /**
     * Missing and expired ids both throw. Inside the pipeline routes this diverts the exchange to
     * the failure route.
     */
    public BusinessEntityProcessAbstractContext getBusinessEntityProcessContext(String processId) {
        BusinessEntityProcessAbstractContext businessEntityProcessAbstractContext = businessEntityProcessContextCache.getIfPresent(processId);
        if (businessEntityProcessAbstractContext == null) {
            throw new ApplicationException(String.format("BusinessEntityProcessContext with processId %s is null", processId));
        }
        return businessEntityProcessAbstractContext;
    }
}
