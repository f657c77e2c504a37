package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * The abbreviation of large numbers: the value is divided by the factor and the symbol is appended.
 */
@PublicApi
public class Abbreviation implements Serializable {

    /**
     * A factor of 1 and an empty symbol leave the value unchanged. This is the default of
     * FixedNumberFormat and its fallback for null.
     */
    public static final Abbreviation ABBREVIATION_NONE = new Abbreviation( "Abbreviation.ABBREVIATION_NONE", 1, "" );

    /**
     * For example, 12500 with one decimal place is shown as "12.5K".
     */
    public static final Abbreviation ABBREVIATION_THOUSANDS = new Abbreviation( "Abbreviation.ABBREVIATION_THOUSANDS", 1e3, "K" );

    public static final Abbreviation ABBREVIATION_MILLIONS = new Abbreviation( "Abbreviation.ABBREVIATION_MILLIONS", 1e6, "M" );

    public static final Abbreviation ABBREVIATION_BILLIONS = new Abbreviation( "Abbreviation.ABBREVIATION_BILLIONS", 1e9, "B" );

    private final String name;

    private final double factor;

    private final String symbol;

    private Abbreviation( String name, double factor, String symbol ) {
        this.name = name;
        this.factor = factor;
        this.symbol = symbol;
    }

    /**
     * Returns the factor the values are divided by.
     *
     * @return the factor
     */
    public double getFactor() {
        return factor;
    }

    /**
     * Returns the symbol appended to the values.
     *
     * @return the symbol
     */
    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Equality and hash rest on the name alone, so a deserialized copy equals its constant even
     * though it is a different object.
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Abbreviation && name.equals( obj.toString() );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
