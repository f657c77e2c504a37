package com.inet.report.pool;

import com.inet.annotations.InternalApi;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * A connection handed out by a pool. It delegates to the physical connection; {@link #close()} gives the physical
 * connection back to its pool entry instead of closing it.
 */
@InternalApi
public class PoolConnection implements Connection
{
    /**
     * The physical connection; it outlives this wrapper when a pool entry owns it.
     */
    private final Connection                        connection;

    @Nullable
    private final InternalConnectionPool.PoolEntry  entry;

    /**
     * Set once and never reset. After that, every delegating call fails in open(), because the
     * physical connection may already serve another caller.
     */
    private boolean                                 closed;

    /**
     * Creates the wrapper.
     *
     * @param connection the physical connection
     * @param entry the pool entry that owns the connection, null for a connection that no pool owns (it then stays
     *            open when this wrapper is closed)
     */
    public PoolConnection( Connection connection, @Nullable InternalConnectionPool.PoolEntry entry )
    {
        this.connection = connection;
        this.entry = entry;
    }

    /**
     * Closes the physical connection and removes it from its pool.
     *
     * @throws SQLException if closing fails
     */
    public void closeNativeConnection() throws SQLException
    {
        // Marked closed before the release, so the wrapper stays unusable even if closing throws.
        closed = true;
        if( entry != null ) {
            entry.close();
        } else {
            connection.close();
        }
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        // Returns this wrapper for its own types, such as PoolConnection, so callers can reach
        // closeNativeConnection. Other types go to the physical connection.
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        return connection.unwrap( iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        // Must agree with unwrap: true for this wrapper's own types or for whatever the physical
        // connection wraps.
        return iface.isInstance( this ) || connection.isWrapperFor( iface );
    }

    @Override
    public String toString()
    {
        // Not guarded by the closed state, so logging still works after close.
        return "PoolConnection[" + connection + "]";
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        return open().createStatement();
    }

    @Override
    public PreparedStatement prepareStatement( String a0 ) throws SQLException
    {
        return open().prepareStatement( a0 );
    }

    @Override
    public CallableStatement prepareCall( String a0 ) throws SQLException
    {
        return open().prepareCall( a0 );
    }

    @Override
    public String nativeSQL( String a0 ) throws SQLException
    {
        return open().nativeSQL( a0 );
    }

    @Override
    public void setAutoCommit( boolean a0 ) throws SQLException
    {
        open().setAutoCommit( a0 );
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return open().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException
    {
        open().commit();
    }

    @Override
    public void rollback() throws SQLException
    {
        open().rollback();
    }

    /**
     * Returns the physical connection while this wrapper is open.
     *
     * @return the physical connection
     * @throws SQLException if this wrapper was closed: its connection may already belong to another caller
     */
    private Connection open() throws SQLException
    {
        if( closed ) {
            throw new SQLException( "The connection is closed." );
        }
        return connection;
    }

    @Override
    public void close() throws SQLException
    {
        // A repeated close does nothing, so the pool entry hears of this wrapper's close only
        // once.
        if( closed ) {
            return;
        }
        // Without an entry the physical connection stays open, as the constructor states.
        if( entry != null ) {
            entry.connectionClosed();
        }
        // Set after notifying the entry. If connectionClosed throws, the wrapper stays open and
        // close can be called again.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Also true when the physical connection was closed underneath a wrapper that is still
        // open.
        return closed || connection.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return open().getMetaData();
    }

    @Override
    public void setReadOnly( boolean a0 ) throws SQLException
    {
        open().setReadOnly( a0 );
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return open().isReadOnly();
    }

    @Override
    public void setCatalog( String a0 ) throws SQLException
    {
        open().setCatalog( a0 );
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return open().getCatalog();
    }

    @Override
    public void setTransactionIsolation( int a0 ) throws SQLException
    {
        open().setTransactionIsolation( a0 );
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return open().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return open().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        open().clearWarnings();
    }

    @Override
    public Statement createStatement( int a0, int a1 ) throws SQLException
    {
        return open().createStatement( a0, a1 );
    }

    @Override
    public PreparedStatement prepareStatement( String a0, int a1, int a2 ) throws SQLException
    {
        return open().prepareStatement( a0, a1, a2 );
    }

    @Override
    public CallableStatement prepareCall( String a0, int a1, int a2 ) throws SQLException
    {
        return open().prepareCall( a0, a1, a2 );
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return open().getTypeMap();
    }

    @Override
    public void setTypeMap( Map<String, Class<?>> map ) throws SQLException
    {
        open().setTypeMap( map );
    }

    @Override
    public void setHoldability( int a0 ) throws SQLException
    {
        open().setHoldability( a0 );
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return open().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return open().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint( String a0 ) throws SQLException
    {
        return open().setSavepoint( a0 );
    }

    @Override
    public void rollback( Savepoint a0 ) throws SQLException
    {
        open().rollback( a0 );
    }

    @Override
    public void releaseSavepoint( Savepoint a0 ) throws SQLException
    {
        open().releaseSavepoint( a0 );
    }

    @Override
    public Statement createStatement( int a0, int a1, int a2 ) throws SQLException
    {
        return open().createStatement( a0, a1, a2 );
    }

    @Override
    public PreparedStatement prepareStatement( String a0, int a1, int a2, int a3 ) throws SQLException
    {
        return open().prepareStatement( a0, a1, a2, a3 );
    }

    @Override
    public CallableStatement prepareCall( String a0, int a1, int a2, int a3 ) throws SQLException
    {
        return open().prepareCall( a0, a1, a2, a3 );
    }

    @Override
    public PreparedStatement prepareStatement( String a0, int a1 ) throws SQLException
    {
        return open().prepareStatement( a0, a1 );
    }

    @Override
    public PreparedStatement prepareStatement( String a0, int[] a1 ) throws SQLException
    {
        return open().prepareStatement( a0, a1 );
    }

    @Override
    public PreparedStatement prepareStatement( String a0, String[] a1 ) throws SQLException
    {
        return open().prepareStatement( a0, a1 );
    }

    @Override
    public Clob createClob() throws SQLException
    {
        return open().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        return open().createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        return open().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        return open().createSQLXML();
    }

    @Override
    public boolean isValid( int a0 ) throws SQLException
    {
        // Returns false instead of throwing once closed. The short circuit keeps a closed wrapper
        // from probing a connection that may now serve someone else.
        return !closed && connection.isValid( a0 );
    }

    @Override
    public void setClientInfo( String a0, String a1 ) throws SQLClientInfoException
    {
        // open() cannot be used here, because this method may only throw SQLClientInfoException.
        if( closed ) {
            throw new SQLClientInfoException();
        }
        connection.setClientInfo( a0, a1 );
    }

    @Override
    public void setClientInfo( Properties a0 ) throws SQLClientInfoException
    {
        if( closed ) {
            throw new SQLClientInfoException();
        }
        connection.setClientInfo( a0 );
    }

    @Override
    public String getClientInfo( String a0 ) throws SQLException
    {
        return open().getClientInfo( a0 );
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        return open().getClientInfo();
    }

    @Override
    public Array createArrayOf( String a0, Object[] a1 ) throws SQLException
    {
        return open().createArrayOf( a0, a1 );
    }

    @Override
    public Struct createStruct( String a0, Object[] a1 ) throws SQLException
    {
        return open().createStruct( a0, a1 );
    }

    @Override
    public void setSchema( String a0 ) throws SQLException
    {
        open().setSchema( a0 );
    }

    @Override
    public String getSchema() throws SQLException
    {
        return open().getSchema();
    }

    @Override
    public void abort( Executor a0 ) throws SQLException
    {
        // Aborting a closed wrapper does nothing, so it cannot abort a connection that no longer
        // belongs to this wrapper.
        if( closed ) {
            return;
        }
        connection.abort( a0 );
    }

    @Override
    public void setNetworkTimeout( Executor a0, int a1 ) throws SQLException
    {
        open().setNetworkTimeout( a0, a1 );
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return open().getNetworkTimeout();
    }
}
