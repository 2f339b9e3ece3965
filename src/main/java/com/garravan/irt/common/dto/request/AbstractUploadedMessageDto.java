/*
 * Base for an uploaded message description read from JSON. Jackson picks CpiUploadedMessageDto or
 * ProUploadedMessageDto by deduction from which properties appear, with no type field. JSON
 * carries only file names, under the keys payload and dc, while the byte contents are ignored by
 * JSON and are set through their setters.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.util.ByteArray;

import java.util.Date;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiUploadedMessageDto.class),
    @JsonSubTypes.Type(value = ProUploadedMessageDto.class)
})
@Slf4j
@Getter
@Setter
@ToString
public abstract class AbstractUploadedMessageDto {

    // Pattern of 14 digits, year to second, read in GMT; FastDateFormat is thread-safe, so this
    // one shared instance can serve concurrent calls.
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss", TimeZone.getTimeZone("GMT"));

    @JsonProperty("payload")
    protected String payloadFilename;

    @JsonProperty("dc")
    protected String dynamicConfigurationFilename;

    protected Direction direction;

    protected String orderNumber;

    protected String processingDate;

    // Ignored so that the JSON key payload binds to payloadFilename instead of to this content.
    @JsonIgnore
    private ByteArray payload;

    @JsonIgnore
    private ByteArray dynamicConfiguration;

    // Any parse failure, including a null processingDate, is logged as a warning and yields null
    // rather than an exception.
    @JsonIgnore
    public Date getProcessingDateAsDate() {
        try {
            return DATE_FORMAT.parse(processingDate);
        } catch (Exception ex) {
            log.warn("Couldn't format processing date: '{}'", processingDate);
            return null;
        }
    }
}
