// Stands in for the maker's client library (com.garravan.integration): a partner of the Partner Directory with its parameters.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class Partner {
    private String pid;
    private List<PartnerDirectoryParameter> stringParameters = new ArrayList<>();
    private List<PartnerDirectoryParameter> binaryParameters = new ArrayList<>();
}
