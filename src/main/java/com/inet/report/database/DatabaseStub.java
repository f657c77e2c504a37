/*
 * Builds a JDBC Connection for a Datasource out of dynamic proxies instead of a driver, so the
 * Database subclass can answer table lookups from the table sources already held by that
 * Datasource. getConnection returns a Connection proxy whose handler creates one DatabaseMetaData
 * proxy and hands it out for each getMetaData call. That metadata proxy answers only the
 * identifier quote string and getTables. getTables scans the Datasource's table sources when it is
 * called, not when the connection is made, so tables added at runtime after the connection exists
 * are still found. Any other method on either proxy prints its name to standard error and returns
 * null.
 */
package com.inet.report.database;

import com.inet.report.Database;
import com.inet.report.Datasource;
import com.inet.report.ReportException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a database stub that allows to add tables at runtime.
 * <p>
 * This is only for internal usage.
 */
public class DatabaseStub extends Database implements JdbcConnectionFactory
{
    /**
     * Never opens a real database connection; the returned proxy captures ds and reads it lazily
     * on each call.
     */
    @Override
    @Nonnull
    public Connection getConnection( final Datasource ds ) throws SQLException, ReportException
    {
        // Both proxies are defined in the system class loader and implement only one interface
        // each, Connection here and DatabaseMetaData below.
        return (Connection)Proxy.newProxyInstance( ClassLoader.getSystemClassLoader(),
                                                   new Class[] { Connection.class },
                                                   new InvocationHandler()
                                                   {
                                                       // Created once when the connection handler is built,
                                                       // so repeated getMetaData calls on one connection
                                                       // return the same metadata object.
                                                       private DatabaseMetaData metaData = (DatabaseMetaData)Proxy.newProxyInstance( ClassLoader.getSystemClassLoader(),
                                                                                                                                     new Class[] { DatabaseMetaData.class },
                                                                                                                                     new InvocationHandler()
                                                                                                                                     {
                                                                                                                                         @Override
                                                                                                                                         @Nullable
                                                                                                                                         public Object invoke(@Nonnull Object proxy, @Nonnull Method method, Object @Nullable [] args) throws Throwable
                                                                                                                                         {
                                                                                                                                             // Dispatch is by method name only, so overloads with
                                                                                                                                             // the same name share a branch.
                                                                                                                                             switch(method.getName()) {
                                                                                                                                                 // A double quote is the quoting character callers
                                                                                                                                                 // use around identifiers.
                                                                                                                                                 case "getIdentifierQuoteString":
                                                                                                                                                     return "\"";
                                                                                                                                                 // args[2] is the tableNamePattern argument of
                                                                                                                                                 // DatabaseMetaData.getTables; catalog, schema
                                                                                                                                                 // pattern and type filter are ignored.
                                                                                                                                                 case "getTables":
                                                                                                                                                     ArrayList<Object[]> tables = new ArrayList<Object[]>();
                                                                                                                                                     // The table source count is read on each call, which
                                                                                                                                                     // is what lets tables added after connecting show
                                                                                                                                                     // up.
                                                                                                                                                     for( int i = 0, count = ds.getTableSourceCount(); i < count; i++ ) {
                                                                                                                                                         // Exact string equality, so SQL wildcards such as %
                                                                                                                                                         // are not expanded; a pattern matches only an
                                                                                                                                                         // identical identifier.
                                                                                                                                                         if( ds.getTableSource( i ).getDatabaseIdentifier().equals( args[2] ) ) {
                                                                                                                                                             // One row per matching table source; if two table
                                                                                                                                                             // sources share the identifier "ORDERS", a lookup
                                                                                                                                                             // for "ORDERS" yields two rows. Catalog, schema and
                                                                                                                                                             // name stay null; only the type column is filled.
                                                                                                                                                             tables.add( new Object[] { null, null, null, "TABLE" } );
                                                                                                                                                         }
                                                                                                                                                     }
                                                                                                                                                     // Column labels follow the getTables layout
                                                                                                                                                     // positionally, with only the fourth named, so
                                                                                                                                                     // callers reading by index 4 get "TABLE".
                                                                                                                                                     return new SimpleResultSet( new String[] { "", "", "", "TABLE_TYPE" }, tables );
                                                                                                                                                 default:
                                                                                                                                                     // Unsupported metadata calls are logged by name so
                                                                                                                                                     // it can be seen which ones a caller needs.
                                                                                                                                                     System.err.println( method.getName() );
                                                                                                                                                     return null;
                                                                                                                                             }
                                                                                                                                         }
                                                                                                                                     } );

                                                       @Nullable
                                                       @Override
                                                       public Object invoke( @Nonnull Object proxy, @Nonnull Method method, Object @Nullable [] args ) throws Throwable
                                                       {
                                                           // Same name-based dispatch as the metadata handler.
                                                           switch(method.getName()) {
                                                               case "getMetaData":
                                                                   return metaData;
                                                               case "toString":
                                                                   // Includes the Datasource catalog so the stub can be
                                                                   // told apart in logs.
                                                                   return "Connection Stub for " + ds.getCatalog();
                                                               default:
                                                                   // Any other Connection method, including close, is
                                                                   // logged and returns null.
                                                                   System.err.println( method.getName() );
                                                                   return null;
                                                           }
                                                       }
                                                   } );
    }
}
