package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;

import javax.annotation.Nullable;

/**
 * A simple rectangle construct to represent a bounding box for a given list of elements.
 */
public class ElementBox {

    private int posX;
    private int posY;
    private final int width;
    private final int height;
    /**
     * Styling for the given area.
     */
    private Adornment adornment;

    private final String url;
    private final String title;

    /**
     * @param posX The left starting point of the box.
     * @param posY The top point of the box.
     * @param width The width of the box.
     * @param height The height of the box.
     * @param adornment contains styling information.
     * @param url URL of the element box, null if not set
     * @param title title of the element box, null if not set
     */
    public ElementBox( int posX, int posY, int width, int height, Adornment adornment, @Nullable String url,
                       @Nullable String title ) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.url = url;
        this.title = title;
    }

    /**
     * @return left starting point of the area.
     */
    public int getX() {
        return posX;
    }

    /**
     * @return top point of the area.
     */
    public int getY() {
        return posY;
    }

    /**
     * @return width of the area.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return height of the area.
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return adornment information of the area.
     */
    public Adornment getAdornment() {
        return adornment;
    }

    /**
     * @return the url if set, can be null
     */
    public @Nullable String getURL() {
        return url;
    }

    /**
     * @return the title if set, can be null
     */
    public @Nullable String getTitle() {
        return title;
    }

    /**
     * Set new position for the ElementBox.
     *
     * @param posX The new x-position of the ElementBox.
     * @param posY The new y-position of the ElementBox.
     */
    public void setPosition( int posX, int posY ) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Overwrite the background color on adornment and create a new copy with the new color
     *
     * @param color new background color
     */
    public void setBackColor( int color ) {
        // The adornment is cloned before it changes, so an adornment shared with other objects
        // keeps its color; an equal color leaves the same instance in place.
        if( adornment.getBackColor() != color ) {
            adornment = adornment.clone();
            adornment.setBackColor( color );
        }
    }
}
