// Stand-in for the server platform's Executable: code that runs if a plug-in is loaded.
package com.inet.plugin;

/**
 * Code that the plug-in manager runs, e.g. when an optional plug-in is loaded.
 */
@FunctionalInterface
public interface Executable {

    /**
     * Runs the code.
     */
    void execute();
}
