// Small working replacement for the utility library's WeakValueMap: a map whose values may be freed by the garbage collector.
package com.inet.shared.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds its values through weak references: a value that nothing else uses may be
 * freed, and its entry disappears. The given map stores the entries, so its kind (hash, identity,
 * concurrent) decides how keys compare.
 * @param <K> the key type
 * @param <V> the value type
 */
public class WeakValueMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, Ref<K, V>>    store;

    private final ReferenceQueue<V>    queue = new ReferenceQueue<>();

    /**
     * Creates the map.
     * @param store an empty map that stores the entries
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public WeakValueMap( Map<K, V> store ) {
        store.clear();
        this.store = (Map)store;
    }

    private static class Ref<K, V> extends WeakReference<V> {

        private final K key;

        Ref( K key, V value, ReferenceQueue<V> queue ) {
            super( value, queue );
            this.key = key;
        }
    }

    @SuppressWarnings( "unchecked" )
    private void expunge() {
        for( Ref<K, V> ref; ( ref = (Ref<K, V>)queue.poll() ) != null; ) {
            store.remove( ref.key, ref );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V get( Object key ) {
        expunge();
        Ref<K, V> ref = store.get( key );
        return ref == null ? null : ref.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V put( K key, V value ) {
        expunge();
        Ref<K, V> old = store.put( key, new Ref<>( key, value, queue ) );
        return old == null ? null : old.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized V remove( Object key ) {
        expunge();
        Ref<K, V> old = store.remove( key );
        return old == null ? null : old.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
        expunge();
        Set<Entry<K, V>> set = new HashSet<>();
        for( Entry<K, Ref<K, V>> e : store.entrySet() ) {
            V value = e.getValue().get();
            if( value != null ) {
                set.add( new SimpleImmutableEntry<>( e.getKey(), value ) );
            }
        }
        return set;
    }
}
