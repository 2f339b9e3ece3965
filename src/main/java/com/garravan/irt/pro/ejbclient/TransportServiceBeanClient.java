/*
 * Only holds its collaborators and the lookup window in months; all three are final and are set
 * through the generated constructor in field order.
 */
package com.garravan.irt.pro.ejbclient;

import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import lombok.RequiredArgsConstructor;

/**
 * Remote EJB client of the transport service of a PI system: the transports of the last
 * maxTransportsLookupPeriodInMonths months, with their objects read through the object access bean.
 */
@RequiredArgsConstructor
public class TransportServiceBeanClient {

    private final ObjectAccessBeanClient objectAccessBeanClient;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final int maxTransportsLookupPeriodInMonths;
}
