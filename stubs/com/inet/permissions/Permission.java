// Stand-in for the server platform's Permission: a named system permission in a category.
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A system permission, found by its name.
 */
public final class Permission {

    private static final Map<String, Permission> PERMISSIONS   = new ConcurrentHashMap<>();

    private static final Map<String, Object[]>   CATEGORIES    = new ConcurrentHashMap<>();

    /** The permission to change the configuration. */
    public static final Permission              CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String                         name;

    private final String                         category;

    private Permission( @Nonnull String name, @Nullable String category ) {
        this.name = name;
        this.category = category;
    }

    /**
     * Returns the permission with a name, creating it if it does not exist yet.
     * @param name the name
     * @return the permission
     */
    @Nonnull
    public static Permission valueOfExistingOrCreate( @Nonnull String name ) {
        return PERMISSIONS.computeIfAbsent( name, n -> new Permission( n, null ) );
    }

    /**
     * Creates a permission in a category.
     * @param name the name
     * @param category the category, may be null
     * @return the permission; an existing one of that name is returned unchanged
     */
    @Nonnull
    static Permission create( @Nonnull String name, @Nullable String category ) {
        return PERMISSIONS.computeIfAbsent( name, n -> new Permission( n, category ) );
    }

    /**
     * Creates a category of permissions.
     * @param name the name of the category
     * @param order the position of the category
     * @param bundleName the resource bundle with the labels
     * @param context the class whose loader loads the bundle
     */
    public static void createCategory( @Nonnull String name, int order, @Nonnull String bundleName, @Nonnull Class<?> context ) {
        CATEGORIES.putIfAbsent( name, new Object[] { Integer.valueOf( order ), bundleName, context } );
    }

    /**
     * Returns the name.
     * @return the name
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Returns the category.
     * @return the category, null if none
     */
    @Nullable
    public String getCategory() {
        return category;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name;
    }
}
