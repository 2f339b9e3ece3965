/*
 * Turns exceptions thrown by REST controllers into ResponseDto answers. Spring picks the handler
 * whose exception type is the closest match, so ObjectNotFoundException and AccessDeniedException
 * reach their own methods. The inherited ResponseEntityExceptionHandler keeps handling Spring
 * MVC's exceptions, which leaves handleUnexpected for everything else.
 */
package com.garravan.irt.rest.handler;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * The error answers of the REST controllers. An unexpected failure answers 500 with its message and
 * a trace id; the trace (message and stack trace) is kept in the TraceRegistry for the user's
 * organization and read at GET /api/traces/{traceId}. Spring MVC's own exceptions keep their
 * statuses, a missing object gives 404 and a refused role 403.
 */
@Slf4j
@RestControllerAdvice
@RequiredArgsConstructor
public class RestExceptionHandler extends ResponseEntityExceptionHandler {

    private final UserServiceFacade userService;

    @ExceptionHandler(ObjectNotFoundException.class)
    public ResponseEntity<ResponseDto> handleObjectNotFound(ObjectNotFoundException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(errorBody(ex));
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ResponseDto> handleAccessDenied(AccessDeniedException ex) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
            .body(errorBody(ex));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ResponseDto> handleUnexpected(Exception ex) {
        // A random UUID ties together the log entry, the stored trace and the response.
        String traceId = UUID.randomUUID().toString();
        // Passing the exception as the last argument makes SLF4J log its stack trace.
        log.error("Request failed, trace id {}", traceId, ex);
        // The organization is looked up while the error is being handled, so the stored trace is
        // bound to the caller's organization.
        TraceRegistry.putTrace(traceId,
            new Trace(traceId, userService.retrieveOrganizationId(), ex.getMessage(), ExceptionUtils.getStackTrace(ex)));
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .body(errorBody(ex).traceId(traceId));
    }

    private static ResponseDto errorBody(Exception ex) {
        // The error type is the exception's simple class name, such as AccessDeniedException; the
        // message is the exception's own and can be null.
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }
}
