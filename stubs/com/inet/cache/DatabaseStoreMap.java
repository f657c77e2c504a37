// Stand-in for the platform's DatabaseStoreMap: a store map that writes its values into a database table.
package com.inet.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A store map that writes its values into the table STOREMAPDATA (MAPID, ENTRYID, DATA) of a
 * database; the table is created if it does not exist. Each map has its own MAPID.
 * @param <K> the key type
 * @param <V> the value type
 */
public class DatabaseStoreMap<K, V> extends AbstractStoreMap<K, V> {

    private final ConnectionFactory factory;

    private final String            mapId   = UUID.randomUUID().toString();

    private final Map<K, Long>      ids     = new HashMap<>();

    private final Map<K, Integer>   sizes   = new HashMap<>();

    private long                    nextId;

    /**
     * Creates the map.
     * @param factory makes the connections to the database
     * @param strategy how values are kept in memory
     * @throws SQLException if the table can't be created
     */
    public DatabaseStoreMap( @Nonnull ConnectionFactory factory, @Nonnull CacheStrategy strategy ) throws SQLException {
        super( strategy );
        this.factory = factory;
        try( Connection con = factory.create() ) {
            try( ResultSet rs = con.getMetaData().getTables( null, null, "%", new String[] { "TABLE" } ) ) {
                while( rs.next() ) {
                    if( "STOREMAPDATA".equalsIgnoreCase( rs.getString( "TABLE_NAME" ) ) ) {
                        return;
                    }
                }
            }
            try( Statement st = con.createStatement() ) {
                st.executeUpdate( "CREATE TABLE STOREMAPDATA (MAPID VARCHAR(40) NOT NULL, ENTRYID BIGINT NOT NULL, DATA BLOB, PRIMARY KEY (MAPID, ENTRYID))" );
            }
        }
    }

    @Override
    protected boolean isSwapping() {
        return true;
    }

    @Override
    protected synchronized void swapOut( K key, V value ) {
        byte[] data = Serialization.toBytes( value );
        try( Connection con = factory.create() ) {
            Long id = ids.get( key );
            if( id != null ) {
                try( PreparedStatement st = con.prepareStatement( "DELETE FROM STOREMAPDATA WHERE MAPID=? AND ENTRYID=?" ) ) {
                    st.setString( 1, mapId );
                    st.setLong( 2, id.longValue() );
                    st.executeUpdate();
                }
            } else {
                id = Long.valueOf( nextId++ );
            }
            try( PreparedStatement st = con.prepareStatement( "INSERT INTO STOREMAPDATA (MAPID, ENTRYID, DATA) VALUES (?,?,?)" ) ) {
                st.setString( 1, mapId );
                st.setLong( 2, id.longValue() );
                st.setBytes( 3, data );
                st.executeUpdate();
            }
            ids.put( key, id );
            sizes.put( key, Integer.valueOf( data.length ) );
        } catch( SQLException e ) {
            throw new IllegalStateException( "Value can't be stored in the database: " + e, e );
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected synchronized V swapIn( K key ) {
        Long id = ids.get( key );
        if( id == null ) {
            return null;
        }
        try( Connection con = factory.create(); PreparedStatement st = con.prepareStatement( "SELECT DATA FROM STOREMAPDATA WHERE MAPID=? AND ENTRYID=?" ) ) {
            st.setString( 1, mapId );
            st.setLong( 2, id.longValue() );
            try( ResultSet rs = st.executeQuery() ) {
                return rs.next() ? (V)Serialization.fromBytes( rs.getBytes( 1 ) ) : null;
            }
        } catch( SQLException e ) {
            throw new IllegalStateException( "Value can't be read from the database: " + e, e );
        }
    }

    @Override
    protected synchronized void swapRemove( K key ) {
        Long id = ids.remove( key );
        sizes.remove( key );
        if( id == null ) {
            return;
        }
        try( Connection con = factory.create(); PreparedStatement st = con.prepareStatement( "DELETE FROM STOREMAPDATA WHERE MAPID=? AND ENTRYID=?" ) ) {
            st.setString( 1, mapId );
            st.setLong( 2, id.longValue() );
            st.executeUpdate();
        } catch( SQLException e ) {
            throw new IllegalStateException( "Value can't be removed from the database: " + e, e );
        }
    }

    @Override
    public synchronized long getSwapSize( K key ) {
        Integer size = sizes.get( key );
        return size == null ? 0 : size.longValue();
    }

    @Override
    public synchronized long getSwapSize() {
        long total = 0;
        for( Integer size : sizes.values() ) {
            total += size.longValue();
        }
        return total;
    }
}
