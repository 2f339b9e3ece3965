// Stand-in for the XSUAA scope mapping of BTP mode (XSUAA-issued JWTs); not used in logon mode LOCAL_USERS.
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Maps the scopes "XSAPPNAME.RoleName" of a token to the authorities "ROLE_RoleName" of the known
 * roles; the principal name is the claim the OAuth parameters name.
 */
public class XsuaaTokenAuthorizationCustomConverter implements Converter<Jwt, AbstractAuthenticationToken> {

    /**
     * Prefix of the scopes; when empty, each scope is taken as a role name as it stands.
     */
    private final String xsappname;
    private final CustomOAuthParameters oAuthParams;

    public XsuaaTokenAuthorizationCustomConverter(String xsappname, CustomOAuthParameters oAuthParams) {
        this.xsappname = xsappname;
        this.oAuthParams = oAuthParams;
    }

    @Override
    public AbstractAuthenticationToken convert(Jwt jwt) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        // A missing scope claim gives an authentication with no authorities.
        List<String> scopes = jwt.getClaimAsStringList("scope");
        if (scopes != null) {
            for (String scope : scopes) {
                // E.g. xsappname myapp and scope myapp.Admin give Admin; a scope without that
                // prefix is kept whole, so a bare role name also matches.
                String roleName = StringUtils.isEmpty(xsappname) ? scope : StringUtils.removeStart(scope, xsappname + ".");
                // A scope that names no known role adds nothing; a known one adds ROLE_ plus the
                // role's own name.
                UserRole.getRoleFromNameIfPossible(roleName)
                    .ifPresent(role -> authorities.add(new SimpleGrantedAuthority("ROLE_" + role.getName())));
            }
        }
        // The principal name comes from the claim named by getUsernameClaim, or from the subject
        // when that claim is blank or missing.
        return new JwtAuthenticationToken(jwt, authorities,
            StringUtils.defaultIfBlank(jwt.getClaimAsString(oAuthParams.getUsernameClaim()), jwt.getSubject()));
    }
}
