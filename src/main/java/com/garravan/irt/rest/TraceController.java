/*
 * Returns a trace from the static TraceRegistry by id, and only when the trace belongs to the
 * caller's organization.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.handler.Trace;
import com.garravan.irt.rest.handler.TraceRegistry;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/traces")
@RequiredArgsConstructor
public class TraceController {

    private final UserServiceFacade userService;

    @GetMapping(value = "/{traceId}", produces = "application/json")
    public ResponseDto getTraceById(@PathVariable("traceId") String traceId) {
        log.debug("/api/traces/{}", traceId);
        Trace trace = TraceRegistry.getTrace(traceId);

        // A missing trace and a trace of another organization both end in the same
        // ObjectNotFoundException, so the response does not reveal whether the id exists for
        // someone else.
        if (trace != null && userService.retrieveOrganizationId().equals(trace.organizationId())) {
            return ResponseDto.create()
                .data(trace);
        } else {
            throw new ObjectNotFoundException("Trace not found");
        }
    }

}
