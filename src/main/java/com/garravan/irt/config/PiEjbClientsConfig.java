/*
 * Registers three EJB client beans only when every one of the listed platform classes is on the
 * classpath. Deployments without those libraries start without these beans instead of failing on
 * missing classes. The transport service client is built from the object access client declared
 * here, a query client that must be supplied by another bean in the context, and a lookup period
 * in months.
 */
package com.garravan.irt.config;

import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(name = {
        "com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome",
        "com.sap.guid.IGUID",
        "com.sap.aii.utilxi.misc.api.ResourceException",
        "com.sap.tc.logging.Location",
        "com.sap.exception.standard.SAPIllegalArgumentException",
        "com.sap.engine.services.jndi.InitialContextFactoryImpl"
})
public class PiEjbClientsConfig {

    @Bean
    public ChangeListMgmtBeanClient changeListMgmtBeanClient() {
        return new ChangeListMgmtBeanClient();
    }

    @Bean
    public ObjectAccessBeanClient objectAccessBeanClient() {
        return new ObjectAccessBeanClient();
    }

    // Spring injects the container's own object access bean here, not a new instance. The lookup
    // period defaults to 3 months when the property is unset.
    @Bean
    public TransportServiceBeanClient transportServiceBeanClient(
            ObjectAccessBeanClient objectAccessBeanClient,
            ProSimpleQueryClient proSimpleQueryClient,
            @Value("${irt.ctt.max-pro-transports-lookup-period-in-months:3}") int maxTransportsLookupPeriodInMonths
    ) {
        return new TransportServiceBeanClient(objectAccessBeanClient, proSimpleQueryClient, maxTransportsLookupPeriodInMonths);
    }
}
