package com.inet.report.renderer.od.ods;

/**
 * A style with a name. Styles are interned in an {@link ObjectCache} of the render context; the cache gives every
 * distinct style a running index with {@link #applyIndex(int)}, from which the style builds its name.
 */
abstract class AbstractStyle extends OdsStyle
{

    /**
     * Stays null until applyIndex or setName gives a name, when the constructor got none; nothing
     * may refer to the style before that.
     */
    private String name;

    /**
     * Creates a new style.
     *
     * @param context the render context
     * @param name the name of the style, can be null if the name is set by {@link #applyIndex(int)}
     */
    AbstractStyle( OdsRenderContext context, String name )
    {
        super( context );
        this.name = name;
    }

    /**
     * Returns the name with which the content refers to this style.
     *
     * @return the name
     */
    String getName()
    {
        return name;
    }

    /**
     * Sets the name of the style.
     *
     * @param name the new name
     */
    void setName( String name )
    {
        this.name = name;
    }

    /**
     * Called once when the style is added to its cache.
     *
     * @param index the running index of the style in its cache
     */
    abstract void applyIndex( int index );
}
