// Stand-in for the server platform's PluginInfo: the description of a plug-in class, its id, version and dependencies.
package com.inet.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a plug-in on its {@link ServerPlugin} class. Lists are separated by ';'.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    /**
     * The id of the plug-in.
     * @return the id
     */
    String id();

    /**
     * The version.
     * @return the version
     */
    String version();

    /**
     * The packages of the plug-in.
     * @return the packages
     */
    String packages() default "";

    /**
     * The groups the plug-in belongs to.
     * @return the groups
     */
    String group() default "";

    /**
     * Flags of the plug-in.
     * @return the flags
     */
    String flags() default "";

    /**
     * Jar files that the plug-in holds internally.
     * @return the jar files
     */
    String internal() default "";

    /**
     * Ids of plug-ins that must be loaded.
     * @return the ids
     */
    String dependencies() default "";

    /**
     * Ids of plug-ins that are used if loaded.
     * @return the ids
     */
    String optionalDependencies() default "";

    /**
     * Resource path of the icon.
     * @return the path
     */
    String icon() default "";
}
