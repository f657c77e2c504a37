/*
 * Streams each page's bytes straight to a wrapped OutputStream as it arrives, keeping only a page
 * counter and the group tree in memory. Operations that need earlier pages or fonts to be kept
 * throw UnsupportedOperationException. setGroupTree, setErrorData and stop each end the output and
 * close the stream when autoClose is set, so every addPage call has to come before any of them.
 */
package com.inet.report.output;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.OutputStream;

@PublicApi
public class DocumentOutputStream implements DocumentOutput
{

    /**
     * Receives page data exactly as passed to addPage, with no length prefix or separator between
     * pages.
     */
    private OutputStream output;

    /**
     * When true, the first of setGroupTree, setErrorData or stop closes the wrapped stream.
     */
    private boolean autoClose;

    /**
     * Counts only pages whose write returned without an IOException.
     */
    private int pageCount;

    private byte[] groupTree;

    public DocumentOutputStream( OutputStream output, boolean autoClose )
    {
        this.output = output;
        this.autoClose = autoClose;
    }

    @Override
    public int getPageCount()
    {
        return pageCount;
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getPageData( int number ) throws ArrayIndexOutOfBoundsException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getGroupTree()
    {
        return groupTree;
    }

    @Override
    public void addPage( byte[] data ) throws IllegalStateException
    {
        try
        {
            output.write( data );
            // Incremented after the write, so a failed write leaves the count unchanged.
            pageCount++;
        }
        catch( IOException e )
        {
            // Wraps the IOException in the unchecked type declared by the interface.
            throw new IllegalStateException( e );
        }
    }

    @Override
    public void setPageData( byte[] data, int index ) throws IllegalStateException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupTree( byte[] data ) throws IllegalStateException
    {
        // The tree is kept for getGroupTree before the stream is closed, so it stays readable
        // afterwards.
        this.groupTree = data;
        close();
    }

    private void close()
    {
        if( autoClose )
        {
            try
            {
                output.close();
            }
            catch( IOException e )
            {
                // Close failures are logged rather than thrown, so setGroupTree, setErrorData and
                // stop never fail because of them.
                BaseUtils.error( e );
            }
        }
    }

    @Override
    public void setErrorData( byte[] data ) throws IllegalStateException
    {
        // The error bytes are not stored or written; the call only ends the output.
        close();
    }

    @Override
    public void stop( String message )
    {
        close();
    }

    @Override
    public void addFontData( byte[] data ) throws IllegalStateException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFontData( byte[] data, int index ) throws IllegalStateException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getFontData( int index ) throws ArrayIndexOutOfBoundsException
    {
        // font data is not supported
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFontCount()
    {
        // Zero, because fonts cannot be stored here.
        return 0;
    }

    @Override
    public void setPageLimitExceeded()
    {
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        return false;
    }
    
    @Override
    public void setUsingTotalPage()
    {
        
    }

}
