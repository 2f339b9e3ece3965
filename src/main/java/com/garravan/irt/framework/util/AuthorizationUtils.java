/*
 * Reads the current Spring Security authentication to check granted roles and to cut a principal
 * name down to the part after its last slash. The no-argument methods read the calling thread's
 * security context, so an authentication must be set there first.
 */
package com.garravan.irt.framework.util;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorizationUtils {

    public static boolean isAdmin() {
        return isAuthorityGranted("ROLE_IRTAdmin");
    }

    public static boolean isAuthorityGranted(String authority) {
        // Returns true on the first exact, case-sensitive match; otherwise false.
        Collection<? extends GrantedAuthority> authorities = SecurityContextHolder.getContext().getAuthentication().getAuthorities();
        for (GrantedAuthority grantedAuthority : authorities) {
            if (grantedAuthority.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    public static String getPrincipalName() {
        String principalName = SecurityContextHolder.getContext().getAuthentication().getName();
        return getPrincipalName(principalName);
    }

    public static String getPrincipalName(Authentication authentication) {
        return getPrincipalName(authentication.getName());
    }

    public static String getPrincipalName(String principalName) {
        // A name with no slash comes back whole, since lastIndexOf gives -1; "realm/user" gives
        // "user".
        return principalName.substring(principalName.lastIndexOf("/") + 1);
    }
}
