// Stand-in for the server platform's PluginPermissionChecker: a plug-in's check of the right to run a report.
package com.inet.permissions.url;

import java.net.URL;

import javax.annotation.Nonnull;

import com.inet.permissions.AccessDeniedException;

/**
 * A check of a plug-in whether the current user may run the report of a URL.
 */
public interface PluginPermissionChecker {

    /**
     * Checks the right to run a report.
     * @param url the URL of the report
     * @return true if this checker grants it, false if it does not decide
     * @throws AccessDeniedException if this checker refuses it
     */
    boolean checkExecutePermission( @Nonnull URL url ) throws AccessDeniedException;
}
