package com.garravan.irt.idp;

import org.springframework.stereotype.Service;

/**
 * Signs the SAML responses of logons to a system; each request context carries it.
 */
@Service
public class SamlResponseSignerService {
}
