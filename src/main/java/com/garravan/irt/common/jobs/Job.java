/*
 * Contract for a per-organization schedulable job covering its title, schedule status, next-run
 * text, cron and enable property settings, and rescheduling.
 */
package com.garravan.irt.common.jobs;

public interface Job {

    String getJobTitle();

    boolean isScheduled(String organizationId);

    String getDelay(String organizationId);

    String getCronExpressionPropertyName();

    String getEnabledPropertyName();

    String getCronExpressionDefaultValue();

    void resetScheduling();

    void resetScheduling(String organizationId);

}
