package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.opendocument.ColorBlend;

import java.io.PrintStream;

/**
 * Model for the (global) description section of the CrossTab
 */
public class CrossTabDescriptionModel extends CrossTabLayout {

    private DescriptionCell descriptionCell;

    /**
     * Create a CrossTabDescription model.
     *
     * @param descriptionSection The {@link CrossTabDescriptionSection} that should be represented.
     * @param layoutConfig The layout config.
     * @param context The CrossTabContext.
     */
    public CrossTabDescriptionModel( CrossTabDescriptionSection descriptionSection,
                                     CrossTabLayoutConfig layoutConfig, CrossTabContext context ) {
        // Holds exactly one cell, the description section, at position (0,0).
        super( layoutConfig, context );

        // store the definition wrapper
        this.descriptionCell = new DescriptionCell( descriptionSection );
        // set this as parent in cell
        descriptionCell.setParent( this );

        // blend if required
        boolean isBlend = this.isFooterRepeat();
        // When the footer repeats, the description's back color is blended with the body
        // background so it matches the body.
        int bodyBackground = getBodyBackgroundColor();

        if( isBlend ) {
            // mix colors
            int blend = ColorBlend.blendColors( bodyBackground,
                descriptionCell.getBackColor() );
            descriptionCell.setBackColor( blend );
        }

        // a single cell
        setColumnCount( 1 );
        // Width and height are set after the counts of 1 because both write slot 0 of the size
        // arrays.
        setWidth( descriptionCell.getWidth() );
        setRowCount( 1 );
        // Height includes the cell's top border, see DescriptionCell.getHeight.
        setHeight( descriptionCell.getHeight() );
    }

    /**
     * Dump output.
     *
     * @param ps Stream to print to.
     */
    void dump( PrintStream ps ) {

        // Debug output only; prints the single width and height.
        ps.println( "CrosstabModelDescriptionSection" );
        ps.println( "\twidth: " + getWidth() );
        ps.println( "\theight: " + getHeight() );
    }

    /**
     * Set the width.
     *
     * @param width The total width
     */
    void setWidth( int width ) {

        // store in sizes (needed for easy access)
        setColumnWidth( width, 0 );
        // synch this with others
        getColumnWidths()[0] = width;
    }

    /**
     * Set the height.
     *
     * @param height The total height
     */
    void setHeight( int height ) {

        // store in sizes
        setRowHeight( height, 0 );
        // synch this with others
        getRowHeights()[0] = height;
    }

    /**
     * Get the description cell for given cell coordinates.
     *
     * @param x The x portion of the cell position.
     * @param y The y portion of the cell position.
     * @return The description cell.
     */
    DescriptionCell getDescriptionCell( int x, int y ) {

        // Any coordinate other than (0,0) yields null.
        if( x == 0 && y == 0 ) {
            return descriptionCell;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CrossTabCell findCell( int x, int y ) {
        // no cells here
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CrossTabCell findLeftCell( int x, int y ) {
        // no cells to the left
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CrossTabCell findTopCell( int x, int y ) {
        // no cells to the top
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void layoutCells() {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyCellStyles() {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CrossTabCell getCell( int x, int y ) {
        return getDescriptionCell( x, y );
    }

}
