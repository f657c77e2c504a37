package com.inet.report.output;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An output that hands every call on to another output. Subclasses override single methods to
 * observe them.
 */
public class DelegatingOutput implements DocumentOutput
{

    /**
     * All state, including the page limit and total page flags, lives in this target; nothing is
     * stored here.
     */
    private final DocumentOutput output;

    /**
     * @param output the output that gets the calls
     */
    public DelegatingOutput( DocumentOutput output )
    {
        // Not checked for null; a null output fails on the first forwarded call.
        this.output = output;
    }

    @Override
    public int getPageCount()
    {
        return output.getPageCount();
    }

    @Override
    public void clear()
    {
        output.clear();
    }

    @Override
    public byte @Nonnull [] getPageData( int number ) throws ArrayIndexOutOfBoundsException
    {
        // Exceptions of the target, such as a bad page number, pass through unchanged.
        return output.getPageData( number );
    }

    @Override
    public byte[] getGroupTree()
    {
        return output.getGroupTree();
    }

    @Override
    public void addPage( byte @Nonnull [] data ) throws IllegalStateException
    {
        output.addPage( data );
    }

    @Override
    public void setPageData( byte @Nonnull [] data, int index ) throws IllegalStateException
    {
        output.setPageData( data, index );
    }

    @Override
    public void setGroupTree( byte @Nonnull [] data ) throws IllegalStateException
    {
        output.setGroupTree( data );
    }

    @Override
    public void setErrorData( byte[] data ) throws IllegalStateException
    {
        output.setErrorData( data );
    }

    @Override
    public void stop( @Nullable String message )
    {
        // A subclass that overrides this to observe it must still forward the call, or the target
        // never learns the reason for the stop.
        output.stop( message );
    }

    @Override
    public void addFontData( byte[] data ) throws IllegalStateException
    {
        output.addFontData( data );
    }

    @Override
    public void setFontData( byte[] data, int index ) throws IllegalStateException
    {
        output.setFontData( data, index );
    }

    @Override
    public byte @Nonnull [] getFontData( int index ) throws ArrayIndexOutOfBoundsException
    {
        return output.getFontData( index );
    }

    @Override
    public int getFontCount()
    {
        return output.getFontCount();
    }

    @Override
    public void setPageLimitExceeded()
    {
        output.setPageLimitExceeded();
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        return output.isPageLimitExceeded();
    }

    @Override
    public void setUsingTotalPage()
    {
        output.setUsingTotalPage();
    }
}
