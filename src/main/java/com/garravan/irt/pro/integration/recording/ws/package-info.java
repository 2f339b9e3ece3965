/**
 * SOAP types of the recording and stored-message services of the IRT component on the PI system.
 */
@XmlSchema(namespace = "urn:garravan.com:irt:pro:recording", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
