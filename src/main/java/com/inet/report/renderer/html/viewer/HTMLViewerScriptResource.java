package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;

import java.net.URL;

/**
 * This is a {@link CombinedFileDescription} for the base script resource of the HTML viewer.
 * <p>
 * All custom JavaScript resources must be registered with this class.
 */
@PublicApi
public class HTMLViewerScriptResource extends CombinedFileDescription {

    /** The next priority that is assigned to a registered JavaScript resource without explicit priority */
    private static int nextPriority = 5000;

    /**
     * Private so that instances are only made through the fileDescription factories, which assign
     * a priority.
     */
    private HTMLViewerScriptResource( FileCombiner.CombinedFile resource, int priority) {
        // Every instance uses the same name, so all registered parts are combined into one viewer
        // script, ordered by priority.
        super( "htmlviewer.js", priority, "htmlviewer.js", resource);
    }

    /**
     * Creates a new file description
     * <p>
     * The given the priority is only used in case the provided resource is placed before the
     * default JavaScript part of the HTMLViewer.
     * <p>
     * For multiple additional JavaScript parts two same prioritised objects for the same report can exist, which could
     * change the order of the additional JS parts after each other. To prevent this we assign a unique priority by
     * default.
     * <p>
     * In case you want to create in your resource some functionality the HTMLViewer must be already in control, you
     * should create a HTMLViewerScriptResource with a priority higher then JsViewerScriptResource.HTMLVIEWERPRIORITY,
     * but the same priority must be used to all HTMLViewerScriptResource made for this same report.
     *
     * @param resource The resource containing the JavaScript code
     * @return A new {@link HTMLViewerScriptResource} containing the provided resource
     */
    public static HTMLViewerScriptResource fileDescription(URL resource) {
        // Wrapped in an array so a single URL also gets an auto-assigned unique priority.
        return fileDescription(new URL[] { resource });
    }

    /**
     * Creates a new file description
     * <p>
     * The priority to sort scripts unknown for each definition resource is given with
     * {@link HtmlJsClassDescriptionWithPriority}.
     * <p>
     * The given the priority is only used in case the provided resource is placed before the
     * default JavaScript part of the HTMLViewer.
     * <p>
     * For multiple additional JS parts two same prioritised objects for the same report can exist, which could change
     * the order of the additional JS parts after each other. To prevent this we assign a unique priority by default.
     * <p>
     * In case you want to create in your resource some functionality the HTMLViewer must be already in control, you
     * should create a HTMLViewerScripResource with a priority higher then JsViewerScriptResource.HTMLVIEWERPRIORITY,
     * but the same priority must be used to all HTMLViewerScripResources made for this same report.
     *
     * @param resource The resource containing the JavaScript code
     * @return A new {@link HTMLViewerScriptResource} containing the provided resource
     */
    public static HTMLViewerScriptResource fileDescription(URL... resource) {
        // Priorities count up from 5000 in registration order, e.g. the first call gets 5000 and
        // the second 5001, so equal priorities cannot reorder parts.
        return fileDescription(nextPriority++, resource);
    }

    /**
     * Creates a new file description
     * <p>
     * The priority to sort scripts unknown for each definition resource is given with {@link HtmlJsClassDescriptionWithPriority}
     * <p>
     * The given the priority is only used in case the provided resource is placed before the default JavaScript part
     * of the HTMLViewer.
     * <p>
     * For multiple additional JS parts two same prioritised objects for the same report can exist, which could change
     * the order of the additional JS parts after each other. To prevent this we assign a unique priority by default.
     *
     * @param priority The priority of the resource
     * @param resource The resource containing the JavaScript code
     * @return A new {@link HTMLViewerScriptResource} containing the provided resource
     */
    public static HTMLViewerScriptResource fileDescription(int priority, URL... resource) {
        // URLs are added in the given order, and the combined file is served as UTF-8 JavaScript.
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        for (URL url : resource) {
            // A null entry is skipped and logged, so the result can hold fewer parts than given,
            // or none.
            if (url != null) {
                file.add(url);
            } else {
                LogManager.getApplicationLogger().error("Can not load HTML Viewer Javascript resource:" + url);
            }
        }
        return new HTMLViewerScriptResource(file, priority);
    }

}
