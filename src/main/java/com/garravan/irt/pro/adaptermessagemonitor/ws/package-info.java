/**
 * SOAP types of the adapter message monitoring service of a PI system: message entries and admin action results.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
