/*
 * Reads LDAP directory entries over JNDI and presents them as report tables: each child listed
 * under a naming context becomes a table, the attributes of an entry become columns, and each
 * entry below a context becomes a row. Every public method opens a fresh context through
 * createContext, may descend into a sub-context, and closes both in a finally block. createContext
 * also stores the resolved server URL in a field, which getTableSourceInfos reads afterwards to
 * decide whether to list the server's naming contexts or the one context the URL points to. JNDI
 * failures are wrapped in ReportException.
 */
package com.inet.report.database;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP datasource adapter
 */
public class LdapDataFactory extends BaseDataFactory
{
    // Remote LDAP server
    private String url;

    /** {@inheritDoc} */
    @Override
    @Nonnull
    @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "schema is internally created and not used from user input")
    public TableData getTableSourceData( @Nonnull TableSource tabledef, List<DatabaseField> tableFields )
            throws ReportException
    {
        // The requested attribute IDs are the fields' short names, in field order, so column i of
        // every row matches tableFields index i and the header handed to TableData.
        final int columnCount = tableFields.size();
        String[] attrIDs = new String[columnCount];
        for( int i = 0; i < columnCount; i++ )
        {
            attrIDs[i] = tableFields.get( i ).getShortName();
        }

        // Only elements 1 and 2 of the parsed name are used here: element 1, when present, names a
        // sub-context to descend into, and element 2 names the context whose entries are read.
        String[] name = DatabaseUtils.parseSourceName( getConfiguration(), tabledef.getDatabaseIdentifier() );
        DirContext root = createContext( tabledef.getDatasource() );
        // context starts as root and is replaced only by the lookup; the finally block compares
        // the two so a looked-up child is closed in addition to the root, and the root is not
        // closed twice when no lookup happened.
        DirContext context = root;
        try
        {
            if( name[1] != null )
            {
                context = (DirContext)context.lookup( name[1] );
            }
            // With null matching attributes JNDI returns every object in the named context, each
            // carrying only the attributes listed in attrIDs; an attribute the entry lacks is
            // simply absent from attrs rather than an error.
            NamingEnumeration<SearchResult> answer = context.search( name[2], (Attributes)null, attrIDs );
            List<Object[]> data = new ArrayList<Object[]>();
            while( answer.hasMoreElements() )
            {
                SearchResult sr = answer.next();
                Attributes attrs = sr.getAttributes();
                Object[] object = new Object[columnCount];
                for( int i = 0; i < columnCount; i++ )
                {
                    Attribute value = attrs.get( attrIDs[i] );
                    // Only single-valued attributes are copied; an absent or multi-valued
                    // attribute leaves the cell null, so an entry with three mail values gets null
                    // in the mail column.
                    if( value != null && value.size() == 1 )
                    {
                        object[i] = value.get( 0 );
                    }
                }
                data.add( object );
            }
            TableData tableData = new TableData( attrIDs, data );
            return tableData;
        }
        catch( Exception e )
        {
            // Any failure, including a ClassCastException when the looked-up object is not a
            // DirContext, becomes the cause of a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            if( context != root )
            {
                close( context );
            }
            close( root );
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "schema is internally created and not used from user input")
    public List<ColumnInfo> getColumns( @Nonnull Datasource datasource, String catalog, String schema, String table,
                                        int filterColumnsFromResultSet ) throws ReportException
    {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        DirContext root = createContext( datasource );
        DirContext context = root;
        try
        {
            if( schema != null )
            {
                context = (DirContext)context.lookup( schema );
            }

            // the attributes of the first entry found are the columns
            NamingEnumeration<SearchResult> answer = context.search( table, (Attributes)null );
            // Only the first entry is inspected, so the columns reflect that entry's attributes;
            // attributes present only on later entries are not offered, and an empty context gives
            // an empty list.
            if( answer.hasMoreElements() )
            {
                SearchResult sr = answer.next();
                Attributes attrs = sr.getAttributes();
                NamingEnumeration<? extends Attribute> all = attrs.getAll();
                try
                {
                    while( all.hasMoreElements() )
                    {
                        Attribute attribute = all.next();
                        // Every column gets the same fixed type code, because attribute values are
                        // not inspected here.
                        columns.add( new ColumnInfo( attribute.getID(), 11 ) );
                    }
                }
                catch( SizeLimitExceededException e )
                {
                    // Hitting the server's size limit while enumerating ends the loop but keeps
                    // the columns collected so far; the trace appears only in debug mode.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
            // the search is not read to its end, so it must be closed, else it holds the connection open
            answer.close();
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            if( context != root )
            {
                close( context );
            }
            close( root );
        }
        return columns;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource datasource, String catalog )
            throws ReportException
    {
        Map<String, TableSourceInfo> infos = new HashMap<String, TableSourceInfo>();
        // createContext must run before the URL is parsed below, because it is what assigns the
        // url field, including the fallback server when the configured URL is empty.
        InitialLdapContext context = createContext( datasource );
        try
        {
            String path = new URI( url ).getPath();
            List<String> sources = new ArrayList<String>();
            if( path == null || path.isEmpty() || path.equals( "/" ) )
            {
                Attribute value = context.getAttributes( "", NAMING_CONTEXTS_ATTRIBUTES )
                                         .get( NAMING_CONTEXTS_ATTRIBUTES[0] );
                int size = value.size();
                for( int i = 0; i < size; i++ )
                {
                    Object object = value.get( i );
                    if( object != null )
                    {
                        sources.add( object.toString() ); // No matter how namingContexts looks like so there are all we need
                    }
                }
            }
            else
            {
                sources.add( "" );
            }
            Exception ex = null;
            for( int i = 0; i < sources.size(); i++ )
            {
                String name = sources.get( i );
                NamingEnumeration<NameClassPair> answer = context.list( name );
                try
                {
                    while( answer.hasMoreElements() )
                    {
                        NameClassPair pair = answer.next();
                        // Each child becomes a table whose schema is the source name; with source
                        // dc=example,dc=com and child ou=people the map key is
                        // dc=example,dc=com.ou=people, while under the empty name the key is just
                        // the child name. A later duplicate key replaces the earlier entry.
                        TableSourceInfo info = new TableSourceInfo( null, name, pair.getName(),
                                                                    TableSourceInfo.TYPE_TABLE );
                        infos.put( info.getName(), info );
                    }
                }
                catch( NamingException | ClassCastException exc )
                {
                    // A failure on one source is remembered and the loop moves on, so one
                    // unreadable naming context does not hide the others; only the last failure is
                    // kept.
                    ex = exc;
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.printStackTrace( ex );
                    }
                }
            }
            // The remembered failure is raised only when no table was found at all; partial
            // results are returned without an error.
            if( infos.size() == 0 && ex != null )
            {
                throw ex;
            }
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            close( context );
        }
        return infos;
    }

    @Nonnull
    private InitialLdapContext createContext( @Nonnull Datasource datasource ) throws ReportException
    {
        final DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        if( config == null )
        {
            throw new IllegalArgumentException();
        }
        // The resolved URL is kept in the field for getTableSourceInfos; each call overwrites it.
        url = config.getProperty( "ldapurl" );
        if( url.isEmpty() )
        {
            // try to connect to the logon server on windows
            String logonServer = System.getenv( "LOGONSERVER" );
            if( logonServer != null )
            {
                url = "ldap:" + logonServer.replace( '\\', '/' );
            }
            else
            {
                url = "ldap://localhost:389";
            }
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Simple bind with the configured user and password, handed to the JNDI LDAP provider as
        // given.
        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        env.put( Context.PROVIDER_URL, url );
        env.put( Context.SECURITY_AUTHENTICATION, "simple" );
        env.put( Context.SECURITY_PRINCIPAL, config.getUser() );
        env.put( Context.SECURITY_CREDENTIALS, config.getPassword() );
        try
        {
            return new InitialLdapContext( env, null );
        }
        catch( NamingException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Closing failures are swallowed so that cleanup in a finally block never replaces the real
     * result or exception; they are printed only in debug mode.
     */
    private static void close( Context context )
    {
        try
        {
            context.close();
        }
        catch( NamingException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Attributes requested from the server's root entry; element 0 is also the key used to read
     * the result back.
     */
    private static final String[] NAMING_CONTEXTS_ATTRIBUTES = new String[]{ "namingContexts" };
}
