package com.inet.report.renderer.xlsx;

/**
 * Attachments to a sheet.
 */
public class SheetAttachments
{

    /**
     * All flags start false. A sheet with no explicit settings is printed without fit-to-page,
     * without gridlines and without row and column headers.
     */
    private boolean    fitToPage   = false;

    private boolean    gridlines   = false;

    private boolean    printHeaders = false;

    /**
     * @return true if "Fit on one page".
     */
    public boolean getFitToPage()
    {
        return fitToPage;
    }

    /**
     * Make set the "Fit on one page" flag.
     * 
     * @param fitToPage the future value of the flag.
     */
    public void setFitToPage( boolean fitToPage )
    {
        this.fitToPage = fitToPage;
    }

    /**
     * @return whether the gridlines should be displayed when printing.
     */
    public boolean getGridlines()
    {
        return gridlines;
    }

    /**
     * Sets whether the gridlines should be displayed when printing.
     * 
     * @param gridlines the new value.
     */
    public void setGridlines( boolean gridlines )
    {
        this.gridlines = gridlines;
    }

    /**
     * @return whether the row and column headers should be displayed when printing.
     */
    public boolean getPrintHeaders()
    {
        return printHeaders;
    }

    /**
     * Sets whether the row and column headers should be displayed when printing.
     * 
     * @param printHeaders the new value.
     */
    public void setPrintHeaders( boolean printHeaders )
    {
        this.printHeaders = printHeaders;
    }

    private boolean    hasComments = false;
    private boolean    hasDrawing  = false;

    /**
     * @return whether the sheet has comments
     */
    public boolean hasComments()
    {
        return hasComments;
    }

    /**
     * @param hasComments whether the sheet has comments
     */
    public void setHasComments( boolean hasComments )
    {
        this.hasComments = hasComments;
    }

    /**
     * @return whether the sheet has a drawing with shapes or images
     */
    public boolean hasDrawing()
    {
        return hasDrawing;
    }

    /**
     * @param hasDrawing whether the sheet has a drawing with shapes or images
     */
    public void setHasDrawing( boolean hasDrawing )
    {
        this.hasDrawing = hasDrawing;
    }

    private boolean    selected    = false;
    private boolean    active      = false;

    /**
     * @param selected whether the sheet's tab is selected
     */
    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    /**
     * @param active whether the sheet is the active one
     */
    public void setActive( boolean active )
    {
        this.active = active;
    }
}
