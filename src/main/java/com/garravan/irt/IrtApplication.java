/*
 * Starts the Spring Boot application with web services auto-configuration excluded, and keeps the
 * running context in a static field. That field lets the application restart itself by closing and
 * rebuilding the context with the same command-line arguments.
 */
package com.garravan.irt;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.webservices.WebServicesAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication(exclude = {WebServicesAutoConfiguration.class})
public class IrtApplication {

    // It is set only by main and restart, so restart requires main to have run first.
    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        context = SpringApplication.run(IrtApplication.class, args);
    }

    public static void restart() {
        // The original arguments are read before the context is closed, since its beans cannot be
        // fetched afterwards.
        ApplicationArguments args = context.getBean(ApplicationArguments.class);

        Thread thread = new Thread(() -> {
            context.close();
            context = SpringApplication.run(IrtApplication.class, args.getSourceArgs());
        });

        // A non-daemon thread keeps the JVM alive between closing the old context and starting the
        // new one.
        thread.setDaemon(false);
        thread.start();
    }
}
