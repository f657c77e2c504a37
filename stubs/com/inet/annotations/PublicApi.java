// Stand-in for the utility library's PublicApi: marks classes and members that belong to the public API.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member as part of the public API, which stays compatible between versions.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface PublicApi {
}
