package com.inet.report.config.datasource.widget;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Holds all the necessary information to create a set of db-driver specific
 * configuration panels.
 */
@InternalApi
public class DriverStyleSheetImpl extends DriverStyleSheet {

    private final String displayName;
    private String help;
    private String description;

    DriverStyleSheetImpl(String displayName, String className, String driverCompany, String url) {
        // Starts with a new empty property list, which the factory fills while parsing.
        super(className, driverCompany, url, new ArrayList<>());
        this.displayName = displayName;
    }

    /**
     * Get the display name of the db-driver
     * 
     * @return The name
     */
    @Override
    @Nonnull
    public String getDisplayName() {
        // Never null, so the factory can call equals on it without a check.
        return displayName == null ? "" : displayName;
    }

    /**
     * Set the help text for the driver
     * 
     * @param help the help in html
     */
    void setHelp(String help) {
        // Only the factory in this package sets the help. It is the text of the best-matching
        // localized help file.
        this.help = help;
    }

    /**
     * Get the help text
     * 
     * @return the help in html
     */
    @Override
    @Nonnull
    public String getHelp() {
        return help == null ? "" : help;
    }

    /**
     * Get the description of the db-driver.
     * 
     * @return The description
     */
    @Override
    public String getDescription() {
        // Returns "" rather than null when no description element was parsed.
        return description == null ? "" : description;
    }

    /**
     * Set the description of the db-driver
     * 
     * @param description The description
     */
    void setDescription(String description) {
        this.description = description;
    }

}
