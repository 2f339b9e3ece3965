/**
 * Operations of the adapter message monitoring service of a PI system.
 */
@XmlSchema(namespace = "urn:AdapterMessageMonitoringVi", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
