/*
 * Restarts the application context on POST /restart when the request body equals the restart key
 * configured at construction. Any other body is rejected with IllegalArgumentException before the
 * restart is triggered.
 */
package com.garravan.irt.rest;

import com.garravan.irt.IrtApplication;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class RestartController {

    private final String originRestartKey;

    public RestartController(@Value("${irt.restartKey:}") String restartKey) {
        this.originRestartKey = restartKey;
    }

    @PostMapping("/restart")
    public void restart(@RequestBody String restartKey) {
        log.info("Requested application context restart...");

        // StringUtils.equals is null-safe and compares the whole raw body, so surrounding
        // whitespace or a trailing newline in the request makes the key mismatch.
        if (!StringUtils.equals(originRestartKey, restartKey)) {
            throw new IllegalArgumentException("Access denied");
        }

        log.info("Restarting application context...");
        IrtApplication.restart();
    }
}
