/*
 * Spring Boot calls run once after startup with every DataMigration bean injected. The runner
 * orders the migrations and calls each one's entry point with false, using the name's "ForCloud"
 * suffix to pick the cloud-only entry point.
 */
package com.garravan.irt.dao.migration;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Runs the data migrations once the program has started, in the order of their version packages
 * (v2310, v2312, ...), then by class name. Each migration records per organization that it is done
 * (its property turns "true"), so a later start skips it; the "...ForCloud" ones only run in the
 * cloud deployment.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DataMigrationRunner implements ApplicationRunner {

    private final List<DataMigration> dataMigrations;

    @Override
    public void run(ApplicationArguments args) {
        // ClassUtils.getUserClass looks past proxy subclasses, so the ordering uses the declared
        // class's package and simple name. Both are compared as plain strings.
        List<DataMigration> orderedMigrations = dataMigrations.stream()
            .sorted(Comparator.comparing((DataMigration migration) -> ClassUtils.getUserClass(migration).getPackageName())
                .thenComparing(migration -> ClassUtils.getUserClass(migration).getSimpleName()))
            .toList();
        for (DataMigration dataMigration : orderedMigrations) {
            if (dataMigration.getMigrationName().endsWith("ForCloud")) {
                dataMigration.processOnlyForCloud(false);
            } else {
                dataMigration.process(false);
            }
        }
        // The count is of migrations that were called, not of ones that changed data.
        log.info("{} data migrations were checked", orderedMigrations.size());
    }
}
