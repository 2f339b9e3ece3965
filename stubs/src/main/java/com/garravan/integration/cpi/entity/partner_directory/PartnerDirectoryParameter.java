// Stands in for the maker's client library (com.garravan.integration): a string or binary parameter of a Partner Directory partner.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "value")
public class PartnerDirectoryParameter {
    private String pid;
    private String id;
    /**
     * For binary parameters: xml, xsl, zip, ...
     */
    private String contentType;
    private byte[] value;
    private String createdBy;
    private Date createdTime;
    private String lastModifiedBy;
    private Date lastModifiedTime;
}
