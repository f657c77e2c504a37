/*
 * Holds one shared ConnectionPool, starting as an InternalConnectionPool. setDefault shuts down
 * the current pool when it is replaced, and a null argument puts a new InternalConnectionPool in
 * its place.
 */
package com.inet.report.pool;

import com.inet.annotations.InternalApi;

@InternalApi
public class PoolManager
{
    private static ConnectionPool defaultPool = new InternalConnectionPool();

    public synchronized static ConnectionPool getDefault()
    {
        return defaultPool;
    }

    public synchronized static void setDefault( ConnectionPool defaultPool )
    {
        if(defaultPool != PoolManager.defaultPool)
        {
            PoolManager.defaultPool.shutdown();
        }
        if(defaultPool != null)
        {
            PoolManager.defaultPool = defaultPool;
        }
        else
        {
            PoolManager.defaultPool = new InternalConnectionPool();
        }
    }


}
