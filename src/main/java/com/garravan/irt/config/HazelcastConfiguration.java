/*
 * Builds the Hazelcast Config bean by loading "hazelcast-config.xml" from the classpath and then
 * overriding its network settings from properties. These set the instance name, address reuse, an
 * optional public address, the port and port count, and TCP/IP members for member discovery. Any
 * error while applying the network settings is logged and the partly configured object is still
 * returned, so startup does not fail because of it.
 */
package com.garravan.irt.config;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class HazelcastConfiguration {

    /**
     * "NONE" is the default when the environment variable is unset, and it means no public address
     * is set.
     */
    private final String publicAddress;
    private final String clusterConfigDiscoveryType;
    private final String clusterConfigMembers;
    private final int clusterConfigPortCount;
    private final int clusterConfigPort;

    public HazelcastConfiguration(
        @Value("${GARRAVAN_IRT_PUBLIC_ADDRESS:NONE}") String publicAddress,
        @Value("${cluster.configuration.discovery-type:TCP_IP}") String clusterConfigDiscoveryType,
        @Value("${cluster.configuration.members:localhost}") String clusterConfigMembers,
        @Value("${cluster.configuration.port-count:20}") int clusterConfigPortCount,
        @Value("${cluster.configuration.port:5701}") int clusterConfigPort
    ) {
        this.publicAddress = publicAddress;
        this.clusterConfigDiscoveryType = clusterConfigDiscoveryType;
        this.clusterConfigMembers = clusterConfigMembers;
        this.clusterConfigPortCount = clusterConfigPortCount;
        this.clusterConfigPort = clusterConfigPort;
    }

    @Bean
    public Config config() {
        log.info("Creating Hazelcast Config bean.");

        // Values set below replace those loaded from the XML file, so the file only supplies what
        // this method does not touch.
        Config config = new ClasspathXmlConfig("hazelcast-config.xml");
        config.setInstanceName("garravan-irt");

        try {
            NetworkConfig networkConfig = config.getNetworkConfig();
            log.info("Configuring network for Hazelcast.");
            networkConfig.setReuseAddress(true);

            if (!"NONE".equals(publicAddress)) {
                log.info("Public address environment variable was found. Setting public address: {}", publicAddress);
                networkConfig.setPublicAddress(publicAddress);
            }

            log.info("Port count: {}", clusterConfigPortCount);
            // With the defaults, port 5701 and count 20, the member can bind from 5701 up to 5720
            // when port auto-increment is enabled.
            networkConfig.setPortCount(clusterConfigPortCount);
            log.info("Port: {}", clusterConfigPort);
            networkConfig.setPort(clusterConfigPort);

            // Only the exact value "TCP_IP" changes join settings; any other value just logs and
            // leaves discovery as loaded from the XML.
            switch (clusterConfigDiscoveryType) {
                case "TCP_IP":
                    log.info("TCP/IP discovery enabled.");
                    // Multicast is turned off before TCP/IP is enabled, so the two join methods
                    // are not both active.
                    networkConfig.getJoin().getMulticastConfig().setEnabled(false);
                    final TcpIpConfig tcpIpConfig = networkConfig.getJoin().getTcpIpConfig();
                    tcpIpConfig.setEnabled(true);
                    // Members are separated by semicolons and empty tokens are dropped, so
                    // "host1:5701;;host2" adds two members, host1:5701 and host2.
                    for (String member : StringUtils.split(clusterConfigMembers, ';')) {
                        log.info("Adding member {}.", member);
                        tcpIpConfig.addMember(member);
                    }
                    break;
                default:
                    log.info("Multicast discovery enabled.");
                    break;
            }
            log.info("Network for Hazelcast has been configured.");
        } catch (final Exception ex) {
            log.error("Error occurred while configuring Hazelcast cluster: " + ex.getMessage(), ex);
        }

        log.info("Hazelcast Config bean has been created.");
        return config;
    }
}
