// Stand-in for the platform's store maps: the common part with timeouts, listeners and the memory copies of the values.
package com.inet.cache;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.logging.LogManager;

/**
 * The common part of the store maps: the keys and times of the entries in memory, the timeouts with
 * their listeners, and a memory copy of the values that the {@link CacheStrategy} controls.
 * Subclasses that keep values outside of the heap implement the swap methods.
 * @param <K> the key type
 * @param <V> the value type
 */
abstract class AbstractStoreMap<K, V> extends AbstractMap<K, V> implements StoreMap<K, V> {

    private static final Timer                          TIMER     = new Timer( "store map timeouts", true );

    private final LinkedHashMap<K, Item<V>>             items     = new LinkedHashMap<>();

    private final List<CacheTimeoutListener<K, V>>      listeners = new CopyOnWriteArrayList<>();

    private final CacheStrategy                         strategy;

    private long                                        timeoutMillis;

    private boolean                                     resetOnAccess;

    private TimerTask                                   task;

    /**
     * An entry: the memory copy of the value and the time of the last use.
     */
    private static class Item<V> {

        V                strong;

        SoftReference<V> soft;

        long             lastUse = System.currentTimeMillis();

        V memory() {
            return strong != null ? strong : soft != null ? soft.get() : null;
        }
    }

    /**
     * Creates the map.
     * @param strategy how values are kept in memory
     */
    AbstractStoreMap( @Nonnull CacheStrategy strategy ) {
        this.strategy = strategy;
    }

    /**
     * Returns whether the values are kept outside of the heap.
     * @return true for a swapping store
     */
    protected abstract boolean isSwapping();

    /**
     * Writes a value outside of the heap.
     * @param key the key
     * @param value the value
     */
    protected abstract void swapOut( K key, V value );

    /**
     * Reads a value from outside of the heap.
     * @param key the key
     * @return the value or null
     */
    @Nullable
    protected abstract V swapIn( K key );

    /**
     * Removes a value from outside of the heap.
     * @param key the key
     */
    protected abstract void swapRemove( K key );

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setTimeout( int seconds, boolean resetOnAccess ) {
        this.timeoutMillis = seconds <= 0 ? 0 : seconds * 1000L;
        this.resetOnAccess = resetOnAccess;
        if( task != null ) {
            task.cancel();
            task = null;
        }
        if( timeoutMillis > 0 ) {
            WeakReference<AbstractStoreMap<K, V>> ref = new WeakReference<>( this );
            task = new TimerTask() {
                @Override
                public void run() {
                    AbstractStoreMap<K, V> map = ref.get();
                    if( map == null ) {
                        cancel();
                    } else {
                        map.removeExpired();
                    }
                }
            };
            long period = Math.max( 200, Math.min( 5000, timeoutMillis / 4 ) );
            TIMER.schedule( task, period, period );
        }
    }

    private void removeExpired() {
        List<Map.Entry<K, V>> expired = new ArrayList<>();
        synchronized( this ) {
            long now = System.currentTimeMillis();
            for( Map.Entry<K, Item<V>> e : new ArrayList<>( items.entrySet() ) ) {
                if( now - e.getValue().lastUse >= timeoutMillis ) {
                    V value = read( e.getKey(), e.getValue() );
                    remove( e.getKey() );
                    expired.add( new SimpleEntry<>( e.getKey(), value ) );
                }
            }
        }
        for( Map.Entry<K, V> e : expired ) {
            for( CacheTimeoutListener<K, V> listener : listeners ) {
                try {
                    listener.timeout( e.getKey(), e.getValue() );
                } catch( RuntimeException ex ) {
                    LogManager.getApplicationLogger().error( ex );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void resetTimeout( @Nonnull K key ) {
        Item<V> item = items.get( key );
        if( item != null ) {
            item.lastUse = System.currentTimeMillis();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTimeoutListener( @Nonnull CacheTimeoutListener<K, V> listener ) {
        listeners.add( listener );
    }

    private V read( K key, Item<V> item ) {
        V value = item.memory();
        if( value == null && isSwapping() ) {
            value = swapIn( key );
            if( value != null && strategy == CacheStrategy.Normal ) {
                item.soft = new SoftReference<>( value );
            }
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V get( Object key ) {
        Item<V> item = items.get( key );
        if( item == null ) {
            return null;
        }
        if( resetOnAccess ) {
            item.lastUse = System.currentTimeMillis();
        }
        @SuppressWarnings( "unchecked" )
        K k = (K)key;
        return read( k, item );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V getIfInMemory( @Nonnull K key ) {
        Item<V> item = items.get( key );
        return item == null ? null : item.memory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V put( K key, V value ) {
        Item<V> old = items.get( key );
        V oldValue = old == null ? null : read( key, old );
        Item<V> item = new Item<>();
        if( isSwapping() ) {
            swapOut( key, value );
            switch( strategy ) {
                case FrequentlyChanged:
                    item.strong = value;
                    break;
                case Normal:
                    item.soft = new SoftReference<>( value );
                    break;
                default:
                    break;
            }
        } else {
            item.strong = value;
        }
        items.put( key, item );
        return oldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V remove( Object key ) {
        Item<V> item = items.remove( key );
        if( item == null ) {
            return null;
        }
        @SuppressWarnings( "unchecked" )
        K k = (K)key;
        V value = item.memory();
        if( isSwapping() ) {
            if( value == null ) {
                value = swapIn( k );
            }
            swapRemove( k );
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean containsKey( Object key ) {
        return items.containsKey( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int size() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void clear() {
        for( K key : new ArrayList<>( items.keySet() ) ) {
            remove( key );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Set<K> keySet() {
        return new HashSet<>( items.keySet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> set = new HashSet<>();
        long now = System.currentTimeMillis();
        for( Map.Entry<K, Item<V>> e : items.entrySet() ) {
            K key = e.getKey();
            Item<V> item = e.getValue();
            V value = read( key, item );
            long remaining = timeoutMillis <= 0 ? Long.MAX_VALUE : Math.max( 0, timeoutMillis - ( now - item.lastUse ) );
            set.add( new StoreEntry<>( key, value, remaining ) );
        }
        return set;
    }

    /**
     * An entry of the entry set with its remaining time.
     */
    private static class StoreEntry<K, V> extends SimpleImmutableEntry<K, V> implements DataMapEntry<K, V> {

        private static final long serialVersionUID = 1L;

        private final long        remaining;

        StoreEntry( K key, V value, long remaining ) {
            super( key, value );
            this.remaining = remaining;
        }

        @Override
        public long timeout() {
            return remaining;
        }
    }
}
