package com.inet.report.output;

import javax.annotation.Nullable;

/**
 * The state that an output in memory keeps beside its pages: whether the page limit was exceeded,
 * whether the total page count is used, and why the rendering was stopped.
 */
abstract class AbstractDocumentOutput implements DocumentOutput
{

    /**
     * Set once; nothing in this class resets this flag or usingTotalPage.
     */
    private boolean pageLimitExceeded;

    private boolean usingTotalPage;

    private String  stopMessage;

    @Override
    public void stop( @Nullable String message )
    {
        // A later call replaces the earlier message; null removes the "stopped" part from
        // toString.
        stopMessage = message;
    }

    @Override
    public void setPageLimitExceeded()
    {
        pageLimitExceeded = true;
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    @Override
    public void setUsingTotalPage()
    {
        usingTotalPage = true;
    }

    @Override
    public String toString()
    {
        // The page count comes from the subclass that holds the pages.
        return getClass().getSimpleName() + "[pages=" + getPageCount() + ", pageLimitExceeded=" + pageLimitExceeded
            + ", usingTotalPage=" + usingTotalPage + ( stopMessage == null ? "" : ", stopped: " + stopMessage ) + "]";
    }
}
