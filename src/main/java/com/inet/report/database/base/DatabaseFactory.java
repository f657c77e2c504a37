package com.inet.report.database.base;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseDB2;
import com.inet.report.DatabaseHSQL;
import com.inet.report.DatabaseInformix;
import com.inet.report.DatabaseInterbase;
import com.inet.report.DatabaseMariaDB;
import com.inet.report.DatabaseMysql;
import com.inet.report.DatabaseOpenEdge;
import com.inet.report.DatabaseOracle;
import com.inet.report.DatabasePostgreSql;
import com.inet.report.DatabaseSAPDB;
import com.inet.report.DatabaseSmallSQL;
import com.inet.report.DatabaseSqlServer;
import com.inet.report.DatabaseSybase;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.DataFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Creates the data factory of a data source: the class that the configuration names, or the database class that
 * fits the database product of the connection.
 */
@InternalApi
public class DatabaseFactory
{
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final DatabaseFactory INSTANCE = new DatabaseFactory();

    /**
     * Returns the factory.
     *
     * @return the instance
     */
    @Nonnull
    public static DatabaseFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Creates the database class that fits the database product of the connection of a data source.
     *
     * @param datasource the data source
     * @return the database class, {@link Database} for an unknown product or a data source without connection
     * @throws ReportException if the connection can not be opened
     */
    @Nonnull
    public Database createDatabaseClass( @Nonnull Datasource datasource ) throws ReportException
    {
        String product;
        // Only the product name is read here; try-with-resources closes the connection before the
        // database class is created. A data source that gives no connection gets the plain
        // Database class.
        try( Connection con = datasource.getConnection() ) {
            if( con == null ) {
                return new Database();
            }
            product = con.getMetaData().getDatabaseProductName();
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // Lower case with Locale.ROOT keeps the matching independent of the default locale, e.g. a
        // Turkish locale would turn "I" into a dotless i. A null product name becomes "", which
        // matches no check and yields Database.
        Database db = forProduct( product == null ? "" : product.toLowerCase( Locale.ROOT ) );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Database class for " + product + ": " + db.getClass().getName() );
        }
        return db;
    }

    /**
     * Returns the database class for a product name.
     *
     * @param product the product name in lower case
     * @return the database class
     */
    @Nonnull
    private static Database forProduct( String product )
    {
        // The first match wins, so a name that contains both "mariadb" and "mysql" gets the
        // MariaDB class. Keep this check before the MySQL one.
        if( product.contains( "mariadb" ) ) {
            return new DatabaseMariaDB();
        }
        if( product.contains( "mysql" ) ) {
            return new DatabaseMysql();
        }
        if( product.contains( "postgres" ) ) {
            return new DatabasePostgreSql();
        }
        if( product.contains( "hsql" ) ) {
            return new DatabaseHSQL();
        }
        if( product.contains( "oracle" ) ) {
            return new DatabaseOracle();
        }
        if( product.contains( "microsoft sql server" ) ) {
            return new DatabaseSqlServer();
        }
        if( product.contains( "db2" ) ) {
            return new DatabaseDB2();
        }
        if( product.contains( "informix" ) ) {
            return new DatabaseInformix();
        }
        // Matched by substring, so any product name containing "adaptive server" also gets the
        // Sybase class.
        if( product.contains( "sybase" ) || product.contains( "adaptive server" ) ) {
            return new DatabaseSybase();
        }
        if( product.contains( "interbase" ) || product.contains( "firebird" ) ) {
            return new DatabaseInterbase();
        }
        if( product.contains( "sap db" ) || product.contains( "maxdb" ) ) {
            return new DatabaseSAPDB();
        }
        if( product.contains( "openedge" ) ) {
            return new DatabaseOpenEdge();
        }
        if( product.contains( "smallsql" ) ) {
            return new DatabaseSmallSQL();
        }
        return new Database();
    }

    /**
     * Creates a data factory by its class name. A name without a package is looked up in the package of the report
     * classes, e.g. "DatabaseMysql".
     *
     * @param className the class name
     * @return the data factory
     * @throws ReportException if the class can not be loaded or is not a data factory
     */
    @Nonnull
    public DataFactory createDataFactory( @Nonnull String className ) throws ReportException
    {
        // A name without any dot gets the package prefix, e.g. "DatabaseMysql" becomes
        // "com.inet.report.DatabaseMysql". A name with a dot is taken as fully qualified.
        String name = className.indexOf( '.' ) < 0 ? "com.inet.report." + className : className;
        try {
            Class<?> clazz = LoaderUtils.classForName( name, this );
            // The class needs an accessible no-argument constructor. Failing lookups or
            // constructors, and a class that is not a DataFactory (ClassCastException), all become
            // the same error, which carries the name as given.
            return (DataFactory)clazz.getDeclaredConstructor().newInstance();
        } catch( ReflectiveOperationException | ClassCastException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.PM_CannotLoadDriver, className );
        }
    }
}
