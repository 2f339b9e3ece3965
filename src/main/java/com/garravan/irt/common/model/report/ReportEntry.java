/*
 * Groups report items under one origin inbound message id; results starts as an empty list rather
 * than null.
 */
package com.garravan.irt.common.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originInboundMessageId;

    private List<ReportEntryItem> results = new ArrayList<>();

}
