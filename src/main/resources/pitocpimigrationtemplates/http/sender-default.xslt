<?xml version="1.0" encoding="UTF-8"?>
<!-- Default migration template: the http sender channel of a PI scenario as the adapter properties of the iFlow's message flow. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="iflowTechnicalName"/>
    <xsl:param name="iflowUrl"/>
    <xsl:template match="/">
        <properties>
            <property><key>ComponentType</key><value>HTTPS</value></property>
            <property><key>direction</key><value>Sender</value></property>
            <property><key>urlPath</key><value><xsl:value-of select="/CommunicationChannel/AdapterSpecificAttribute[Name='address']/Value"/></value></property>
        </properties>
    </xsl:template>
</xsl:stylesheet>
