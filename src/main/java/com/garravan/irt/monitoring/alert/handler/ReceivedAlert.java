package com.garravan.irt.monitoring.alert.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Rule;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.text.StringEscapeUtils;

/**
 * An alert as read from a system: its id there, its kind, the message it is about with that
 * message's status, and the XML that rules are evaluated on (a root element with one child
 * element per field).
 */
@Getter
@Setter
@ToString
public class ReceivedAlert implements Serializable {

    private String id;
    private Type type;
    private String messageId;
    private String status;
    private Date time;
    private String xml;

    public enum Type {
        PRO_ALERT,
        CPI_MPL_ALERT,
        CPI_RUNTIME_ARTIFACT_ALERT,
        CPI_METRIC_ALERT,
        API_MGMT_ALERT
    }

    public static ReceivedAlert of(Type type, String id, String messageId, String status, Date time, Map<String, String> fields) {
        ReceivedAlert receivedAlert = new ReceivedAlert();
        receivedAlert.setId(id);
        receivedAlert.setType(type);
        receivedAlert.setMessageId(messageId);
        receivedAlert.setStatus(status);
        receivedAlert.setTime(time);
        String root = switch (type) {
            case PRO_ALERT -> "Alert";
            case CPI_MPL_ALERT -> "MessageProcessingLog";
            case CPI_RUNTIME_ARTIFACT_ALERT -> "RuntimeArtifact";
            case CPI_METRIC_ALERT -> "MetricAlert";
            case API_MGMT_ALERT -> "ApiProxyAlert";
        };
        StringBuilder xml = new StringBuilder("<").append(root).append(">");
        fields.forEach((name, value) -> xml.append('<').append(name).append('>')
            .append(value == null ? "" : StringEscapeUtils.escapeXml10(value)).append("</").append(name).append('>'));
        receivedAlert.setXml(xml.append("</").append(root).append(">").toString());
        return receivedAlert;
    }

    /**
     * The alert of a message processing log of Cloud Integration, with the error text of the
     * message when it has one.
     */
    public static ReceivedAlert fromMessageProcessingLog(MessageProcessingLog log, String errorInformation) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("MessageGuid", log.getMessageGuid());
        fields.put("CorrelationId", log.getCorrelationId());
        fields.put("ApplicationMessageId", log.getApplicationMessageId());
        fields.put("IntegrationFlowName", log.getIntegrationFlowName());
        fields.put("Status", log.getStatus());
        fields.put("LogLevel", log.getLogLevel());
        fields.put("LogStart", format(log.getLogStart()));
        fields.put("LogEnd", format(log.getLogEnd()));
        fields.put("Sender", log.getSender());
        fields.put("Receiver", log.getReceiver());
        fields.put("ErrorInformation", errorInformation);
        return of(Type.CPI_MPL_ALERT, log.getMessageGuid(), log.getMessageGuid(), log.getStatus(), log.getLogStart(), fields);
    }

    /**
     * The alert of a PI system: a JSON object of its fields, with its id (UniqueId), the message (MsgId), the
     * message's status (MsgStatus) and the time it was raised (Timestamp, ISO-8601).
     */
    public static ReceivedAlert fromProAlert(String alertJson) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            new ObjectMapper().readTree(alertJson).properties().forEach(field -> fields.put(field.getKey(),
                field.getValue().isNull() ? null : field.getValue().asText()));
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("PI alert cannot be read: %s", ex.getMessage()), ex);
        }
        Date time = fields.get("Timestamp") == null ? null : Date.from(Instant.parse(fields.get("Timestamp")));
        return of(Type.PRO_ALERT, fields.get("UniqueId"), fields.get("MsgId"), fields.get("MsgStatus"), time, fields);
    }

    public static Platform platformOf(Rule.TestXmlType testXmlType) {
        return switch (testXmlType) {
            case PRO_ALERT -> Platform.PRO;
            case CPI_MPL_ALERT, CPI_METRIC_ALERT -> Platform.CPI;
            case API_MGMT_ALERT -> Platform.API_MANAGEMENT;
        };
    }

    /**
     * A sample alert of the kind, built the way alerts of that kind are.
     */
    public static ReceivedAlert example(Rule.TestXmlType testXmlType) {
        Date time = new Date(0);
        Map<String, String> fields = new LinkedHashMap<>();
        switch (testXmlType) {
            case CPI_MPL_ALERT -> {
                MessageProcessingLog log = new MessageProcessingLog();
                log.setMessageGuid("AF1m8bI2jtMbGkWQp8dGjoqLcMnY");
                log.setCorrelationId("AF1m8bK7l8ruAlX7cwHdxGbmyZc5");
                log.setIntegrationFlowName("Order_Replication");
                log.setStatus("FAILED");
                log.setLogLevel("INFO");
                log.setLogStart(time);
                log.setLogEnd(time);
                log.setSender("ERP");
                log.setReceiver("Shop");
                return fromMessageProcessingLog(log, "com.sap.it.rt.adapter.http.api.exception.HttpResponseException: status code 500");
            }
            case CPI_METRIC_ALERT -> {
                fields.put("Metric", "FAILED_MESSAGES");
                fields.put("Value", "12.0");
                fields.put("Threshold", "10.0");
                return of(Type.CPI_METRIC_ALERT, "metric-example", null, null, time, fields);
            }
            case PRO_ALERT -> {
                fields.put("ErrCat", "XIServer");
                fields.put("ErrCode", "NO_RECEIVER_CASE_ASYNC");
                fields.put("ErrText", "No receiver could be determined");
                fields.put("MsgId", "5f3c7a2e-1d4b-11ee-be56-0242ac120002");
                fields.put("FromParty", "");
                fields.put("FromService", "ERP");
                fields.put("ToParty", "");
                fields.put("ToService", "Shop");
                fields.put("Interface", "OrderCreate_Out");
                fields.put("Namespace", "urn:example:orders");
                return of(Type.PRO_ALERT, "pro-example", "5f3c7a2e-1d4b-11ee-be56-0242ac120002", "systemError", time, fields);
            }
            default -> {
                fields.put("ApiProxyName", "Orders");
                fields.put("StatusCode", "500");
                fields.put("ErrorMessage", "Internal Server Error");
                fields.put("MessageId", "0f4a1c7e5c7f4f0e");
                return of(Type.API_MGMT_ALERT, "api-example", "0f4a1c7e5c7f4f0e", "500", time, fields);
            }
        }
    }

    private static String format(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
