package com.garravan.irt.monitoring.alert.handler;

import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One received alert on its way through the alert routes: the consumer and its rules, then the
 * enriched alert, the stored alert once a rule caught it, and what becomes of its notifications.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"consumer", "rules"})
public class HandleAlertRequest {

    private ReceivedAlert receivedAlert;
    private Consumer consumer;
    private List<Rule> rules;
    private AlertDto alertDto;
    private Rule rule;
    private Alert alert;
    private Alert.NotificationsStatus notificationsStatus;

    public HandleAlertRequest(ReceivedAlert receivedAlert, Consumer consumer, List<Rule> rules) {
        this.receivedAlert = receivedAlert;
        this.consumer = consumer;
        this.rules = rules;
    }

    /**
     * The id of the stored alert, null before a rule caught it.
     */
    public String getId() {
        return alert == null ? null : alert.getId();
    }
}
