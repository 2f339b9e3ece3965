/*
 * Turns a Base64 PKCS12 keystore into a Certificate model. It decodes and loads the store, then
 * reads subject, issuer and expiry from the certificate under the first alias. The raw bytes are
 * kept with the password in encrypted form, and any failure in that chain is logged and rethrown
 * as ApplicationModelException.
 */
package com.garravan.irt.common.model.certificate;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.enumeration.CertificateType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class CertificateFactory {

    public static Certificate createCertificateFromBase64(
        CertificateType type,
        String name,
        String password,
        String certificateBase64,
        String organizationId
    ) {
        try {
            byte[] certificateContent = Base64.getDecoder().decode(certificateBase64);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (ByteArrayInputStream keyStoreInput = new ByteArrayInputStream(certificateContent)) {
                // A wrong password, or bytes that are not PKCS12, fail here and end in the catch
                // below.
                keyStore.load(keyStoreInput, password.toCharArray());
            }

            Enumeration<String> aliases = keyStore.aliases();
            // Only the first alias is read; an empty store throws NoSuchElementException, which
            // the catch also wraps.
            String alias = aliases.nextElement();
            X509Certificate x509Cert = (X509Certificate) keyStore.getCertificate(alias);

            Certificate certificate = new Certificate();
            certificate.setName(name);
            certificate.setType(type);
            certificate.setOrganizationId(organizationId);
            certificate.setIssuedTo(getCommonName(x509Cert.getSubjectX500Principal()));
            certificate.setIssuedBy(getCommonName(x509Cert.getIssuerX500Principal()));
            certificate.setExpirationDate(x509Cert.getNotAfter());

            // The plain password is needed above to open the store, and only its encrypted form is
            // kept on the model.
            certificate.setPassword(GarravanCipher.create().encrypt(password));
            certificate.setContent(certificateContent);
            return certificate;
        } catch (Exception ex) {
            log.error("Can't parse certificate: ", ex);
            throw new ApplicationModelException("Can't parse certificate: " + ExceptionUtils.getMessage(ex));
        }
    }

    private static String getCommonName(X500Principal x500Principal) {
        // getName gives the RFC 2253 form, so "CN=host.example,O=Org" splits into two parts and
        // yields "host.example"; with no CN part the result is null.
        String[] attributes = x500Principal.getName().split(",");
        for (String attribute : attributes) {
            if (attribute.trim().startsWith("CN=")) {
                return attribute.trim().substring(3);
            }
        }
        return null;
    }

}
