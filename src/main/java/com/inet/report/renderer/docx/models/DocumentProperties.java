package com.inet.report.renderer.docx.models;

import javax.annotation.Nonnull;

/**
 * The properties of the document that go into docProps/core.xml.
 */
public class DocumentProperties
{
    private final String author;

    private final String keywords;

    private final String comments;

    private final String title;

    private final String subject;

    private final long creationTime;

    /**
     * new instance; null values are taken as empty strings
     * 
     * @param author author
     * @param keywords keywords
     * @param comments comments
     * @param title title
     * @param subject subject
     * @param creationTime creation time in milliseconds
     */
    public DocumentProperties( String author, String keywords, String comments, String title, String subject, long creationTime )
    {
        this.author = nonNull( author );
        this.keywords = nonNull( keywords );
        this.comments = nonNull( comments );
        this.title = nonNull( title );
        this.subject = nonNull( subject );
        this.creationTime = creationTime;
    }

    /**
     * @param value a value
     * @return the value or an empty string
     */
    private static String nonNull( String value )
    {
        return value == null ? "" : value;
    }

    /**
     * @return author
     */
    public @Nonnull String getAuthor()
    {
        return author;
    }

    /**
     * @return keywords
     */
    public @Nonnull String getKeywords()
    {
        return keywords;
    }

    /**
     * @return comments
     */
    public @Nonnull String getComments()
    {
        return comments;
    }

    /**
     * @return title
     */
    public @Nonnull String getTitle()
    {
        return title;
    }

    /**
     * @return subject
     */
    public @Nonnull String getSubject()
    {
        return subject;
    }

    /**
     * @return creation time in milliseconds
     */
    public long getCreationTime()
    {
        return creationTime;
    }
}
