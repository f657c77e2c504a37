// Stand-in for the server platform's ConfigStructure: the configuration structure shown by the configuration manager.
package com.inet.config.structure;

/**
 * The structure of the configuration: groups, categories, property groups and properties that the
 * structure providers contribute.
 */
public class ConfigStructure {

    /**
     * What a provider did with a value to save.
     */
    public enum SaveState {
        /** the provider did not handle the value; it is saved as given */
        NONE,
        /** the provider saved the value itself */
        SAVE
    }
}
