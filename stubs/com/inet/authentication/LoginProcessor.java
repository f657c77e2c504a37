// Stand-in for the server platform's LoginProcessor: the login of the current request.
package com.inet.authentication;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The login of the current request. This host has no login of its own; a user that the servlet
 * container authenticated counts as logged in.
 */
public class LoginProcessor {

    private final String loginId;

    private LoginProcessor( @Nonnull String loginId ) {
        this.loginId = loginId;
    }

    /**
     * Returns the login of the current request.
     * @return the login, null if nobody is logged in
     */
    @Nullable
    public static LoginProcessor getCurrent() {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        Principal principal = request == null ? null : request.getUserPrincipal();
        return principal == null ? null : new LoginProcessor( principal.getName() );
    }

    /**
     * Returns the login name.
     * @return the name
     */
    @Nonnull
    public String getLoginID() {
        return loginId;
    }
}
