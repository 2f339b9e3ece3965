/*
 * Turns path patterns into AntPathRequestMatcher arrays, optionally bound to one HTTP method, to
 * be handed to the security configurations.
 */
package com.garravan.irt.shared.configuration;

import java.util.Arrays;

import org.springframework.http.HttpMethod;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Ant-style request matchers ("/api/**") for the security configurations.
 */
public class SecurityConfigUtils {

    private SecurityConfigUtils() {
    }

    public static RequestMatcher[] antMatchers(String... patterns) {
        return antMatchers(null, patterns);
    }

    /**
     * A null method matches every method.
     */
    public static RequestMatcher[] antMatchers(HttpMethod method, String... patterns) {
        // The method is passed by name, so GET gives "GET". There is one matcher per pattern, in
        // the given order, and no patterns give an empty array.
        String methodName = method == null ? null : method.name();
        return Arrays.stream(patterns)
            .map(pattern -> new AntPathRequestMatcher(pattern, methodName))
            .toArray(RequestMatcher[]::new);
    }
}
