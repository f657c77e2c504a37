package com.inet.report.parser;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;

import org.xml.sax.Attributes;

/**
 * This Exception is thrown if an object can't be parsed.
 *
 */
@PublicApi
public class FatalParserException extends ReportException
{
    /**
     * The tag and attributes of the element that failed, kept so the error can be reported with
     * its element. Both are stored as passed, null included.
     */
    private final String tag;

    private final Attributes atts;

    /**
     * @param tag the XML-Tag
     * @param atts XML-Attributes
     * @param msg the Message
     * @param messageId see ReportException
     */
    public FatalParserException( String tag, Attributes atts, String msg, int messageId )
    {
        super( msg, messageId );
        this.tag = tag;
        this.atts = atts;
    }

    /**
     * @return Returns the tag.
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * @return Returns the atts.
     */
    public Attributes getAtts()
    {
        return atts;
    }
}
