/*
 * Nested type bound by field access; the byte array payload is carried as base64 text by JAXB, and
 * every field is null until set.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A message recorded by the component: its payload, the payload's checksum and its metadata.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class StoredMessage {

    private String id;
    private String checksum;
    private Date creationDate;
    private Metadata metadata;
    private byte[] payload;
}
