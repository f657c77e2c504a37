// Stand-in for the server platform's UnitConfigProperty: a number property of the configuration shown in one of several units.
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A number property that the user may enter in one of several units.
 */
public class UnitConfigProperty extends ConfigProperty {

    /**
     * A unit: the factor from the stored value to the unit, and its name.
     */
    public static class Unit {

        private final double factor;

        private final String name;

        /**
         * Creates the unit.
         * @param factor the value in this unit is the stored value times the factor
         * @param name the name
         */
        public Unit( double factor, @Nonnull String name ) {
            this.factor = factor;
            this.name = name;
        }

        /**
         * Returns the factor.
         * @return the factor
         */
        public double getFactor() {
            return factor;
        }

        /**
         * Returns the name.
         * @return the name
         */
        @Nonnull
        public String getName() {
            return name;
        }
    }

    private final List<Unit> units;

    /**
     * Creates the property.
     * @param position the position
     * @param key the key
     * @param displayName the display text
     * @param value the stored value
     * @param description the description
     * @param units the units
     */
    public UnitConfigProperty( int position, @Nonnull String key, @Nullable String displayName, @Nullable String value, @Nullable String description,
                               @Nonnull List<Unit> units ) {
        super( position, key, "Unit", displayName, value, description, null );
        this.units = new ArrayList<>( units );
    }

    /**
     * Returns the units.
     * @return the units
     */
    @Nonnull
    public List<Unit> getUnits() {
        return Collections.unmodifiableList( units );
    }
}
