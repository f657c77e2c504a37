package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The HTML viewer: the page that a browser gets for the first request of a report in the HTML
 * format. It shows the rendered pages one at a time and lets the user move between them. A plugin
 * can register its own implementation; else {@link HTMLViewerImpl} is used.
 */
@PublicApi
public interface HTMLViewer {

    /**
     * Writes the viewer page for a report.
     *
     * @param request the request of the report, null if the page is made without a request
     * @param response the response, null if the page is made without a request
     * @param out the stream to write the page to
     * @param props the parameters of the request; they select the report and its format
     * @throws Exception if the page can't be written
     */
    void sendHtmlViewer( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response, @Nonnull OutputStream out,
                         @Nonnull Properties props ) throws Exception;
}
