package com.inet.report;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * The SQL settings of a data factory: which clauses the database supports, how identifiers are quoted and which
 * token comes before a table alias. Every setting can be set by the user (the data source configuration) or by the
 * database class. A value set by the user is kept when a database class later sets its own default.
 */
public class DatabaseConfiguration implements Cloneable, Serializable
{
    /**
     * These values must stay unique and below 32 because accept() shifts 1 by them to build the
     * userDefined mask.
     */
    private static final int   ORDER_BY            = 0;

    private static final int   WHERE               = 1;

    private static final int   SQL92               = 2;

    private static final int   PARENTHESES_JOIN    = 3;

    private static final int   QUOTE_LOWER_CASE    = 4;

    private static final int   ESCAPE_EVERYTHING   = 5;

    private static final int   QUOTE_STRING        = 6;

    private static final int   ALIAS_TOKEN         = 7;

    private boolean            useOrderBy          = true;

    private boolean            useWhereClause      = true;

    private boolean            useSQL92syntax      = true;

    private boolean            useParenthesiseForJoin = true;

    private boolean            useQuoteLowerCase;

    private boolean            useEscapeEverything;

    /**
     * A database class or driver may replace this default double quote unless the user has set
     * one.
     */
    private String             identifierQuoteString = "\"";

    private String             aliasToken          = "";

    /** the settings that the user has set, one bit for each setting */
    private int                userDefined;

    private boolean            quiet;

    /**
     * Returns a new configuration with the default settings.
     *
     * @return the default configuration, never null
     */
    @Nonnull
    public static DatabaseConfiguration getDefault()
    {
        // Each call builds a new instance, so a caller may change it without affecting any other
        // caller.
        return new DatabaseConfiguration();
    }

    /**
     * Checks whether a setting may be changed and logs the change.
     *
     * @param setting the setting
     * @param user true if the user sets the value
     * @param name the name of the setting for the log
     * @param value the new value
     * @return true if the value should be set
     */
    private boolean accept( int setting, boolean user, String name, Object value )
    {
        // Each setting constant is a bit position in userDefined, e.g. QUOTE_STRING 6 gives bit
        // 64; an int holds at most 32 settings.
        int bit = 1 << setting;
        // A user call always wins and marks the setting as user-defined for good, since no shown
        // code clears a bit again.
        if( user ) {
            userDefined |= bit;
        } else if( ( userDefined & bit ) != 0 ) {
            // A database class default is dropped without a log line once the user has set this
            // setting, whatever order the calls arrive in.
            return false;
        }
        // The quiet flag mutes only the log output; values and user bits are still recorded.
        if( !quiet && BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DatabaseConfiguration] " + name + " = " + value + ( user ? " (user)" : "" ) );
        }
        return true;
    }

    /**
     * Suppresses the log output of changes, e.g. while a configuration is loaded.
     *
     * @param quiet true to suppress the output
     */
    public void setQuiet( boolean quiet )
    {
        this.quiet = quiet;
    }

    /**
     * Returns whether the database supports an ORDER BY clause.
     *
     * @return true if ORDER BY is used
     */
    public boolean isUseOrderBy()
    {
        return useOrderBy;
    }

    /**
     * Sets whether the database supports an ORDER BY clause.
     *
     * @param useOrderBy the new value
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setUseOrderBy( boolean useOrderBy, boolean user )
    {
        if( accept( ORDER_BY, user, "useOrderBy", useOrderBy ) ) {
            this.useOrderBy = useOrderBy;
        }
    }

    /**
     * Returns whether the database supports a WHERE clause.
     *
     * @return true if WHERE is used
     */
    public boolean isUseWhereClause()
    {
        return useWhereClause;
    }

    /**
     * Sets whether the database supports a WHERE clause.
     *
     * @param useWhereClause the new value
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setUseWhereClause( boolean useWhereClause, boolean user )
    {
        if( accept( WHERE, user, "useWhereClause", useWhereClause ) ) {
            this.useWhereClause = useWhereClause;
        }
    }

    /**
     * Returns whether joins are written in SQL92 syntax (JOIN ... ON).
     *
     * @return true for SQL92 joins
     */
    public boolean isUseSQL92syntax()
    {
        return useSQL92syntax;
    }

    /**
     * Sets whether joins are written in SQL92 syntax.
     *
     * @param useSQL92syntax the new value
     * @param detected true if the value was detected from the driver's metadata
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setUseSQL92syntax( boolean useSQL92syntax, boolean detected, boolean user )
    {
        // The detected flag only changes the log label; detected and plain values share the SQL92
        // bit, so a user value also blocks a detected one.
        if( accept( SQL92, user, detected ? "useSQL92syntax (detected)" : "useSQL92syntax", useSQL92syntax ) ) {
            this.useSQL92syntax = useSQL92syntax;
        }
    }

    /**
     * Returns whether nested joins are put in parentheses.
     *
     * @return true for parentheses
     */
    public boolean isUseParenthesiseForJoin()
    {
        return useParenthesiseForJoin;
    }

    /**
     * Sets whether nested joins are put in parentheses.
     *
     * @param useParenthesiseForJoin the new value
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin, boolean user )
    {
        if( accept( PARENTHESES_JOIN, user, "useParenthesiseForJoin", useParenthesiseForJoin ) ) {
            this.useParenthesiseForJoin = useParenthesiseForJoin;
        }
    }

    /**
     * Returns whether identifiers in lower case are quoted.
     *
     * @return true if lower case identifiers are quoted
     */
    public boolean isUseQuoteLowerCase()
    {
        return useQuoteLowerCase;
    }

    /**
     * Sets whether identifiers in lower case are quoted.
     *
     * @param useQuoteLowerCase the new value
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setUseQuoteLowerCase( boolean useQuoteLowerCase, boolean user )
    {
        if( accept( QUOTE_LOWER_CASE, user, "useQuoteLowerCase", useQuoteLowerCase ) ) {
            this.useQuoteLowerCase = useQuoteLowerCase;
        }
    }

    /**
     * Returns whether every identifier is quoted.
     *
     * @return true if every identifier is quoted
     */
    public boolean isUseEscapeEverything()
    {
        return useEscapeEverything;
    }

    /**
     * Sets whether every identifier is quoted.
     *
     * @param useEscapeEverything the new value
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setUseEscapeEverything( boolean useEscapeEverything, boolean user )
    {
        if( accept( ESCAPE_EVERYTHING, user, "useEscapeEverything", useEscapeEverything ) ) {
            this.useEscapeEverything = useEscapeEverything;
        }
    }

    /**
     * Returns the string that quotes identifiers.
     *
     * @return the quote string, e.g. a double quote
     */
    public String getIdentifierQuoteString()
    {
        return identifierQuoteString;
    }

    /**
     * Sets the string that quotes identifiers.
     *
     * @param identifierQuoteString the quote string, null or blank for none
     * @param user true if the user sets it, false for the value of a database class or driver
     */
    public void setIdentifierQuoteString( String identifierQuoteString, boolean user )
    {
        if( accept( QUOTE_STRING, user, "identifierQuoteString", identifierQuoteString ) ) {
            // The user bit is already set before this, so a user null still locks the setting;
            // null or blank ends up as the empty string, meaning no quoting.
            this.identifierQuoteString = identifierQuoteString == null ? "" : identifierQuoteString.trim();
        }
    }

    /**
     * Returns the token written between a table name and its alias, e.g. "AS".
     *
     * @return the token, may be empty
     */
    public String getAliasToken()
    {
        return aliasToken;
    }

    /**
     * Sets the token written between a table name and its alias.
     *
     * @param aliasToken the token, null for none
     * @param user true if the user sets it, false for the default of a database class
     */
    public void setAliasToken( String aliasToken, boolean user )
    {
        if( accept( ALIAS_TOKEN, user, "aliasToken", aliasToken ) ) {
            // Trimming means " AS " is stored as "AS", and null or blank becomes the empty string,
            // so callers get no null back.
            this.aliasToken = aliasToken == null ? "" : aliasToken.trim();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
        try {
            // The copy is shallow: userDefined is copied too, so the clone keeps the user locks,
            // and the String fields are immutable and can be shared.
            return super.clone();
        } catch( CloneNotSupportedException e ) {
            // This class implements Cloneable, so Object.clone() does not throw here.
            throw new IllegalStateException( e );
        }
    }
}
