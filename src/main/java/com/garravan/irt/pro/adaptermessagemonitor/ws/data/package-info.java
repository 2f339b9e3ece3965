/**
 * Data types shared by the monitoring services of a PI system.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.api.data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
