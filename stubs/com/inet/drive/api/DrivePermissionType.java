// Stand-in for the server platform's DrivePermissionType: a kind of right on drive entries that a plug-in adds.
package com.inet.drive.api;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A kind of right on drive entries.
 */
public class DrivePermissionType {

    private final String           pluginId;

    private final String           name;

    private final Supplier<String> label;

    /**
     * Creates the type.
     * @param pluginId the plug-in that adds it
     * @param name the name
     * @param label gives the label in the current locale
     */
    public DrivePermissionType( @Nonnull String pluginId, @Nonnull String name, @Nonnull Supplier<String> label ) {
        this.pluginId = pluginId;
        this.name = name;
        this.label = label;
    }

    /**
     * Returns the full name of the type.
     * @return "pluginId.name"
     */
    @Nonnull
    public String getPermissionTypeName() {
        return pluginId + "." + name;
    }

    /**
     * Returns the label.
     * @return the label
     */
    @Nonnull
    public String getLabel() {
        return label.get();
    }
}
