// Stand-in for the utility library's InternalApi: marks public classes and members that are not part of the public API.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that is public for technical reasons only; it may change at any time.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi {
}
