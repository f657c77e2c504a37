// Stand-in for the platform's ConnectionFactory: makes the JDBC connections of a database store.
package com.inet.cache;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Makes connections to the database of a {@link DatabaseStoreMap}.
 */
public interface ConnectionFactory {

    /**
     * Returns a key that names the database, e.g. its URL.
     * @return the key
     */
    @Nonnull
    String getKey();

    /**
     * Opens a connection.
     * @return the connection
     * @throws SQLException if it can't be opened
     */
    @Nonnull
    Connection create() throws SQLException;
}
