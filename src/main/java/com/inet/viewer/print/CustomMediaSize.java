package com.inet.viewer.print;

import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * A paper size that is no standard size, e.g. the paper of a report with a custom format. Every instance
 * registers its {@link MediaSize}, so that {@link MediaSize#getMediaSizeForName(MediaSizeName)} finds it.
 */
public class CustomMediaSize extends MediaSizeName {

    private static final long                  serialVersionUID = 1L;

    /**
     * All custom sizes; the value of a size is its index in this list.
     */
    private static final List<CustomMediaSize> SIZES            = new ArrayList<>();

    private final String                       name;

    /**
     * Creates a size.
     *
     * @param value the index in the list of sizes
     * @param name the name
     */
    private CustomMediaSize( int value, String name ) {
        super( value );
        this.name = name;
    }

    /**
     * Returns the custom size with the given dimensions; a new one is created and registered if there is
     * none.
     *
     * @param width the width
     * @param height the height
     * @param units the units of the dimensions, {@link MediaSize#MM} or {@link MediaSize#INCH}
     * @return the size
     */
    public static CustomMediaSize getInstance( float width, float height, int units ) {
        // The name is the identity of a size. 100x200 and 200x100 give two instances, though both
        // register the same dimensions. Any unit but MM is named "in".
        String name = "custom " + width + "x" + height + ( units == MediaSize.MM ? "mm" : "in" );
        // The lock is held through lookup, creation and registration, so two threads cannot create
        // the same size or take the same value.
        synchronized( SIZES ) {
            for( CustomMediaSize size : SIZES ) {
                if( size.name.equals( name ) ) {
                    return size;
                }
            }
            // The value is the index in SIZES; the string and value tables rely on it.
            CustomMediaSize size = new CustomMediaSize( SIZES.size(), name );
            SIZES.add( size );
            // the constructor of MediaSize registers the dimensions for the name
            new MediaSize( Math.min( width, height ), Math.max( width, height ), units, size );
            return size;
        }
    }

    /**
     * The names of all custom sizes.
     *
     * @return the names
     */
    public static MediaSizeName[] getMediaSizeNames() {
        synchronized( SIZES ) {
            return SIZES.toArray( new MediaSizeName[SIZES.size()] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getStringTable() {
        synchronized( SIZES ) {
            // Index i must hold the name of the size with value i.
            String[] names = new String[SIZES.size()];
            for( int i = 0; i < names.length; i++ ) {
                names[i] = SIZES.get( i ).name;
            }
            return names;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EnumSyntax[] getEnumValueTable() {
        synchronized( SIZES ) {
            return SIZES.toArray( new EnumSyntax[SIZES.size()] );
        }
    }
}
