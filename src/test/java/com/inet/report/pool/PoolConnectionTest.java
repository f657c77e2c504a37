package com.inet.report.pool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The connection pool hands a connection that was given back out again, and to one caller at a time.
 */
public class PoolConnectionTest {

    /**
     * Every call asks the default pool for the same in-memory HSQLDB URL, driver and user, so the
     * tests share one set of pooled connections.
     */
    private static Connection get() throws Exception {
        Properties props = new Properties();
        props.setProperty( "user", "SA" );
        return PoolManager.getDefault().getConnection( "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:pooltest", props );
    }

    @Test
    public void handedBackConnectionIsHandedOutAgainOnce() throws Exception {
        Connection first = get();
        // The metadata's connection identifies the pooled connection behind the wrapper.
        Connection physical = first.getMetaData().getConnection();
        first.close();
        Connection second = get();
        assertSame( physical, second.getMetaData().getConnection() );
        // a second close of the old wrapper neither frees the connection of the new caller nor runs statements
        first.close();
        assertThrows( SQLException.class, first::createStatement );
        // The second caller still holds that physical connection, so the pool must hand out a
        // different one.
        Connection third = get();
        assertNotSame( physical, third.getMetaData().getConnection() );
        second.createStatement().close();
        second.close();
        third.close();
    }

    @Test
    public void abortOfAHandedBackWrapperLeavesItsConnectionToTheNextCaller() throws Exception {
        Connection first = get();
        Connection physical = first.getMetaData().getConnection();
        first.close();
        Connection second = get();
        // the old wrapper's connection is back in the pool or already with the next caller: a late abort is a no-op
        first.abort( Runnable::run );
        // An abort that reached the physical connection would have closed it under the second
        // caller.
        assertFalse( physical.isClosed() );
        second.createStatement().close();
        second.close();
    }
}
