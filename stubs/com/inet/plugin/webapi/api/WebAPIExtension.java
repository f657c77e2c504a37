// Stand-in for the server platform's WebAPIExtension: a part of the web API that a plug-in answers.
package com.inet.plugin.webapi.api;

import java.io.IOException;

import javax.annotation.Nonnull;

import com.inet.plugin.NamedExtension;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A part of the web API; requests to "/api/" + {@link #getExtensionName()} + "/..." go to it.
 */
public interface WebAPIExtension extends NamedExtension {

    /**
     * Answers a request.
     * @param request the request
     * @param response the response
     * @param subPath the path after the extension name
     * @return true if the request was answered
     * @throws IOException if writing fails
     */
    boolean handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull String subPath ) throws IOException;
}
