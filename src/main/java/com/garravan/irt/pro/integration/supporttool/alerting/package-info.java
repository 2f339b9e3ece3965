/**
 * Operations of the alert retrieval service of a PI system.
 */
@XmlSchema(namespace = "urn:AlertRetrieveAPI_V2", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.integration.supporttool.alerting;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
